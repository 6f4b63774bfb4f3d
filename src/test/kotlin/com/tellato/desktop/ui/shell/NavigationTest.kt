/*
 * Checks what the shell offers per role: Control Center tool sections, keyboard shortcuts handled
 * by Navigation and stored by ShortcutStore, and the command palette's entries and filter.
 * Navigation's tab, rebinding and newWorkLogRequested are shared mutable state. The shortcut test
 * therefore resets ShortcutStore and sets the tab before each check. Bindings persist in Java user
 * Preferences, so a rebind outlives the test until resetDefaults runs.
 */
package com.tellato.desktop.ui.shell

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.ShortcutStore
import com.tellato.desktop.data.ShortcutStore.Action
import com.tellato.desktop.ui.controlcenter.CCTool
import com.tellato.desktop.ui.controlcenter.ccSections
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Control Center tiles per role, the shortcuts through ShortcutStore, and the command palette's entries. */
class NavigationTest {
    /**
     * A signed-in state in which only the role varies between calls.
     */
    private fun auth(role: String) = AuthState(true, false, null, "org", "Shop", role)

    @Test
    fun adminAndLeadSeeEveryToolOnceTechsNone() {
        for (role in listOf("admin", "lead_tech")) {
            val sections = ccSections(auth(role))
            // Sorted, the tools equal every CCTool entry, so each tool appears exactly once across
            // sections; the next line requires each section's tools to be in sorted order already.
            assertEquals(CCTool.entries, sections.flatMap { it.tools }.sorted())
            sections.forEach { assertEquals(it.tools.sorted(), it.tools) }
        }
        // A tech's Control Center shows the TechTool tiles instead.
        assertTrue(ccSections(auth("tech")).isEmpty())
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun shortcutsOpenTabsAndRebindAsSettingsChangesThem() {
        ShortcutStore.resetDefaults()
        // With rebinding set, the next press binds S to Schedule and is consumed instead of
        // navigating.
        Navigation.rebinding = Action.SCHEDULE
        assertTrue(Navigation.press(Key.S))
        Navigation.tab = SidebarTab.Dashboard
        // Three is no longer Schedule's key after the rebind, so the press isn't handled and the
        // tab stays put.
        assertFalse(Navigation.press(Key.Three))
        assertEquals(SidebarTab.Dashboard, Navigation.tab)
        Navigation.press(Key.S)
        assertEquals(SidebarTab.Schedule, Navigation.tab)
        // The new key code is written under "schedule.code" in the shortcuts preference node.
        assertEquals(Key.S.keyCode, Preferences.userRoot().node("com/tellato/desktop/shortcuts").getLong("schedule.code", 0))
        // A key without a label leaves the binding as it was.
        Navigation.rebinding = Action.SCHEDULE
        Navigation.press(Key.F2)
        assertEquals("S", ShortcutStore.bindings.value.getValue(Action.SCHEDULE).label)
        // After a reset, Three opens Schedule again.
        ShortcutStore.resetDefaults()
        Navigation.tab = SidebarTab.Dashboard
        Navigation.press(Key.Three)
        assertEquals(SidebarTab.Schedule, Navigation.tab)
        Navigation.newWorkLogRequested = false
        // N opens the work logs tab and flags that a new work log was asked for.
        Navigation.press(Key.N)
        assertEquals(SidebarTab.WorkLogs, Navigation.tab)
        assertTrue(Navigation.newWorkLogRequested)
        // A focused field takes the typed '3'; Backspace's typed event that reaches the window runs nothing.
        for (type in listOf(KeyEventType.KeyDown, KeyEventType.KeyUp)) Navigation.onKey(KeyEvent(Key.Three, type))
        assertFalse(Navigation.onKey(KeyEvent(Key.Backspace, KeyEventType.Unknown)))
        assertEquals(SidebarTab.WorkLogs, Navigation.tab)
        // The typed event, of type Unknown, that follows an unconsumed key-down is what runs the
        // shortcut.
        Navigation.onKey(KeyEvent(Key.Three, KeyEventType.KeyDown))
        assertTrue(Navigation.onKey(KeyEvent(Key.Three, KeyEventType.Unknown)))
        assertEquals(SidebarTab.Schedule, Navigation.tab)
    }

    @Test
    fun paletteFiltersOnLabelAndSublabel() {
        val all = commands(auth("admin"), ShortcutStore.bindings.value)
        assertEquals("Schedule", filterCommands(all, "sched").first().label)
        assertTrue(filterCommands(all, "EQUIP").any { it.label == "Equipment" })
        // An empty query returns every command unchanged.
        assertEquals(all, filterCommands(all, ""))
        assertTrue(filterCommands(all, "zzz").isEmpty())
        // Two words match across label and sublabel; the single match's action opens Find Parts
        // inside Control Center.
        filterCommands(all, "find parts").single().action()
        assertEquals(SidebarTab.ControlCenter, Navigation.tab)
        assertEquals(CCTool.FindParts, Navigation.ccTool)
        val tech = commands(auth("tech"), ShortcutStore.bindings.value).map { it.label }
        // A tech's palette holds the sidebar tabs in order plus the new work log command, and no
        // Control Center tools.
        assertEquals(SidebarTab.entries.map { it.label } + "New work log", tech)
    }
}
