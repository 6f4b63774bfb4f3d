/*
 * Lists the app's sidebar destinations, each with an English label and an icon. The command
 * palette turns each entry into a command in this order, and that command's action sets
 * Navigation.tab. The shortcut label shown with each command comes from the first binding that
 * Navigation.tabOf maps to that tab.
 */
package com.tellato.desktop.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Labels here are English text, the keys that the sidebar passes through t. Declaration order
 * fixes entries and ordinal, so reordering changes both.
 */
enum class SidebarTab(val label: String, val icon: ImageVector) {
    Dashboard("Dashboard", Icons.Outlined.Home),
    Planes("Planes", Icons.Rounded.Flight),
    /**
     * The AutoMirrored icon flips in right-to-left layouts.
     */
    WorkLogs("Work Logs", Icons.AutoMirrored.Outlined.ListAlt),
    Tasks("Tasks", Icons.Outlined.CheckCircle),
    Hours("Hours", Icons.Outlined.Timer),
    Schedule("Schedule", Icons.Outlined.CalendarMonth),
    Files("Files", Icons.Outlined.MenuBook),
    Equipment("Equipment", Icons.Outlined.Build),
    /**
     * Control Center uses the Dashboard icon, while the Dashboard tab itself shows Home.
     */
    ControlCenter("Control Center", Icons.Outlined.Dashboard),
    Settings("Settings", Icons.Outlined.Settings),
}
