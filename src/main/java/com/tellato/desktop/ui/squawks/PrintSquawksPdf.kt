/*
 * Prints the squawk list as a PDF for the signed-in user's org and admin role, then clears the
 * printing flag.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFExportOps

internal suspend fun printSquawksPdf(
    plane: HFPlane?, items: List<HFSquawk>,
    printError: MutableState<String?>, printing: MutableState<Boolean>,
) {
    runCatching { HFExportOps.exportSquawksPdf(plane!!, items, AuthManager.state.value.orgId, AuthManager.state.value.isAdmin, print = true) }
        .onFailure { setPrintError(printError, it.message ?: t("Couldn't print.")) }
    // Reached after success or failure alike, because runCatching absorbs the export error.
    setPrinting(printing, false)
}
