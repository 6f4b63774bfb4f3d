package com.tellato.desktop.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.tellato.desktop.data.ShortcutStore
import com.tellato.desktop.data.ShortcutStore.Action
import com.tellato.desktop.ui.controlcenter.CCTool

/**
 * Where the signed-in shell is: the selected tab, the Control Center's open tool, and a new work log
 * asked for by its shortcut. The sidebar, the key handler, the palette and the tiles all set it.
 */
object Navigation {
    var tab by mutableStateOf(SidebarTab.Dashboard)
    var ccTool by mutableStateOf<CCTool?>(null)
    var newWorkLogRequested by mutableStateOf(false)
    var paletteOpen by mutableStateOf(false)

    /** The action whose Change (Settings) waits for the next key. */
    var rebinding by mutableStateOf<Action?>(null)

    /** Opens Control Center on [tool]. */
    fun openTool(tool: CCTool) {
        ccTool = tool
        tab = SidebarTab.ControlCenter
    }

    /** The tab that [action] opens; NEW_WORK_LOG opens Work Logs. */
    fun tabOf(action: Action): SidebarTab = when (action) {
        Action.PLANES -> SidebarTab.Planes
        Action.WORK_LOGS, Action.NEW_WORK_LOG -> SidebarTab.WorkLogs
        Action.SCHEDULE -> SidebarTab.Schedule
        Action.FILES -> SidebarTab.Files
        Action.EQUIPMENT -> SidebarTab.Equipment
        Action.CONTROL_CENTER -> SidebarTab.ControlCenter
        Action.SETTINGS -> SidebarTab.Settings
    }

    fun run(action: Action) {
        if (action == Action.NEW_WORK_LOG) newWorkLogRequested = true
        tab = tabOf(action)
    }

    /** The key last pressed, run by [onKey] when its typed character reaches the window before it comes up. */
    private var pressed: Key? = null

    /**
     * The window's key handler while signed in: Ctrl+K opens the palette, a key pressed while a Change
     * waits goes to [press]. Any other key goes to [press] once its typed character comes through as
     * well: a focused text field takes that character, so the keys typed into a field stay there.
     */
    fun onKey(event: KeyEvent): Boolean = when (event.type) {
        KeyEventType.KeyDown -> when {
            event.isCtrlPressed && event.key == Key.K -> { paletteOpen = true; true }
            rebinding != null -> press(event.key)
            else -> { pressed = event.key; false }
        }
        KeyEventType.Unknown -> pressed?.let { pressed = null; press(it) } ?: false
        KeyEventType.KeyUp -> { if (event.key == pressed) pressed = null; false }
        else -> false
    }

    /**
     * While a Change waits, [key] becomes its binding (a key that keyToLabel refuses leaves the binding
     * as it was); otherwise runs the action bound to [key].
     */
    fun press(key: Key): Boolean {
        rebinding?.let { action ->
            ShortcutStore.keyToLabel(key)?.let { ShortcutStore.rebind(action, key, it) }
            rebinding = null
            return true
        }
        run(ShortcutStore.actionForKey(key) ?: return false)
        return true
    }
}
