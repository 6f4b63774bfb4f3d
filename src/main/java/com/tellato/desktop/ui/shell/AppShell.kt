/*
 * Lays out the signed-in window as a fixed-width sidebar beside a content area, both driven by the
 * shared Navigation state. The sidebar lists every SidebarTab entry, highlights the one equal to
 * Navigation.tab and writes the clicked entry back to it. The content area then shows the screen
 * that matches that tab, and each screen gets the same AuthState. Leaving composition resets the
 * tab and the Control Center tool, and the command palette is composed on top while
 * Navigation.paletteOpen is true.
 */
package com.tellato.desktop.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.controlcenter.ControlCenterScreen
import com.tellato.desktop.ui.dashboard.DashboardScreen
import com.tellato.desktop.ui.planes.PlanesScreen
import com.tellato.desktop.ui.files.FilesScreen
import com.tellato.desktop.ui.equipment.EquipmentScreen
import com.tellato.desktop.ui.schedule.ScheduleScreen
import com.tellato.desktop.ui.settings.SettingsScreen
import com.tellato.desktop.ui.tasks.TasksScreen
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.time.HoursScreen
import com.tellato.desktop.ui.worklogs.WorkLogsScreen
import kotlinx.coroutines.launch

/** The signed-in frame: the sidebar of [SidebarTab]s with the shop and role, and the selected tab. */
@Composable
fun AppShell(auth: AuthState) {
    // Navigation.tab is Compose state, so reading it here makes the shell recompose whenever the
    // sidebar, the palette or a shortcut changes the tab. Both the highlight and the content
    // follow that change.
    val tab = Navigation.tab
    // Sign-out runs in a coroutine launched from this scope, not on the click itself.
    val scope = rememberCoroutineScope()
    // The next user signed in starts on the Dashboard, with no tool of this one's open.
    DisposableEffect(Unit) { onDispose { Navigation.tab = SidebarTab.Dashboard; Navigation.ccTool = null } }
    // The sidebar comes first, then the content Box, which takes all the remaining width through
    // weight(1f).
    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.width(220.dp).fillMaxHeight().background(HFColors.backgroundRaised).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The header shows the shop's name and the user's role label, both read from
            // AuthState.
            Text(auth.orgName, style = MaterialTheme.typography.titleMedium)
            Text(t(auth.roleLabel), color = HFColors.onSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.size(12.dp))
            // There is one row per SidebarTab entry, in declaration order. The row equal to the
            // current tab gets the selected background, and clicking a row sets Navigation.tab,
            // which swaps the content below.
            SidebarTab.entries.forEach { entry ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(if (entry == tab) HFColors.surfaceSelected else HFColors.backgroundRaised)
                        .clickable { Navigation.tab = entry }.padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(entry.icon, contentDescription = null, Modifier.size(18.dp))
                    Text(t(entry.label))
                }
            }
            // The weighted spacer takes the leftover height, which pushes the sign-out button to
            // the bottom of the sidebar.
            Spacer(Modifier.weight(1f))
            TextButton({ scope.launch { AuthManager.signOut() } }) { Text(t("Sign out")) }
        }
        Box(Modifier.weight(1f).fillMaxHeight().padding(24.dp)) {
            // Only the screen for the selected tab is composed. Switching tabs drops the previous
            // screen together with any state it held through remember.
            when (tab) {
                SidebarTab.Dashboard -> DashboardScreen(auth)
                SidebarTab.ControlCenter -> ControlCenterScreen(auth)
                SidebarTab.Planes -> PlanesScreen(auth)
                SidebarTab.Files -> FilesScreen(auth)
                SidebarTab.Equipment -> EquipmentScreen(auth)
                SidebarTab.Hours -> HoursScreen(auth)
                SidebarTab.Schedule -> ScheduleScreen(auth)
                SidebarTab.Settings -> SettingsScreen(auth)
                SidebarTab.WorkLogs -> WorkLogsScreen(auth)
                SidebarTab.Tasks -> TasksScreen(auth)
            }
        }
    }
    // The palette is composed only while paletteOpen is true. Each opening therefore starts a
    // fresh palette, with an empty query and the first entry selected.
    if (Navigation.paletteOpen) CommandPalette(auth)
}
