/*
 * Saves the squawk list to a PDF file for the signed-in user's org and admin role. A failure's
 * message goes into the error state, and the exporting flag is cleared afterwards.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFExportOps

internal suspend fun saveSquawksPdf(plane: HFPlane?, items: List<HFSquawk>, exporting: MutableState<Boolean>, error: MutableState<String?>) {
    // Any failure, including a null plane failing at !!, is shown in [error].
    runCatching { HFExportOps.exportSquawksPdf(plane!!, items, AuthManager.state.value.orgId, AuthManager.state.value.isAdmin) }
        .onFailure { setPrintError(error, t("Couldn't save the file: %s", it.message.orEmpty())) }
    setExporting(exporting, false)
}
