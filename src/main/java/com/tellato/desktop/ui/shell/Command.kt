package com.tellato.desktop.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.ui.graphics.vector.ImageVector
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.ShortcutStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.controlcenter.ccSections

/** One executable command entry. */
internal data class Command(val label: String, val sublabel: String, val icon: ImageVector, val action: () -> Unit)

/** The palette's entries: each tab with its bound key, New work log, and each Control Center tool [auth] sees. */
internal fun commands(auth: AuthState, bindings: Map<ShortcutStore.Action, ShortcutStore.Binding>): List<Command> {
    fun keyOf(tab: SidebarTab) = bindings.entries
        .firstOrNull { it.key != ShortcutStore.Action.NEW_WORK_LOG && Navigation.tabOf(it.key) == tab }?.value?.label.orEmpty()
    return SidebarTab.entries.map { tab -> Command(t(tab.label), keyOf(tab), tab.icon) { Navigation.tab = tab } } +
        Command(t("New work log"), bindings[ShortcutStore.Action.NEW_WORK_LOG]?.label.orEmpty(), Icons.Outlined.Add) {
            Navigation.run(ShortcutStore.Action.NEW_WORK_LOG)
        } +
        ccSections(auth).flatMap { it.tools }.map { tool -> Command(t(tool.label), t(tool.desc), tool.icon) { Navigation.openTool(tool) } }
}

/** The entries whose label or sublabel holds [query], ignoring case, in their order. */
internal fun filterCommands(commands: List<Command>, query: String): List<Command> =
    commands.filter { it.label.contains(query, ignoreCase = true) || it.sublabel.contains(query, ignoreCase = true) }
