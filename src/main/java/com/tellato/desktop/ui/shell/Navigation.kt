package com.tellato.desktop.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tellato.desktop.ui.controlcenter.CCTool

/**
 * Where the signed-in shell is: the selected tab, the Control Center's open tool, and a new work log
 * asked for by its shortcut. The sidebar, the key handler, the palette and the tiles all set it.
 */
object Navigation {
    var tab by mutableStateOf(SidebarTab.Dashboard)
    var ccTool by mutableStateOf<CCTool?>(null)
    var newWorkLogRequested by mutableStateOf(false)

    /** Opens Control Center on [tool]. */
    fun openTool(tool: CCTool) {
        ccTool = tool
        tab = SidebarTab.ControlCenter
    }
}
