/*
 * Writes the entries, merged with the shop's reimbursements by buildCsv, to a dated CSV in the
 * system temp directory and opens it with the desktop's default application.
 */
package com.tellato.desktop.ui.time

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tellato.core.model.HFTimeEntry
import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.cloud.HFCloudSyncService
import java.awt.Desktop
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Builds the CSV, writes it to a temp file and opens it in the OS default viewer. */
internal suspend fun exportCsv(
    selectedUser: HFUserProfile?,
    entries: List<HFTimeEntry>,
    state: State<ShopState>,
    isExporting: MutableState<Boolean>,
) {
    try {
        // For example, "Night Shift" becomes "night_shift", and with no selected user the name is
        // "all_shop".
        val userName = selectedUser?.displayName?.replace(" ", "_")?.lowercase() ?: "all_shop"
        val exportCloud = HFCloudSyncService()
        val csv = buildCsv(entries, state.value.reimbursements, exportCloud)
        val date = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val tmpFile = File(System.getProperty("java.io.tmpdir"), "hangar_flow_${userName}_${date}.csv")
        tmpFile.writeText(csv)
        Desktop.getDesktop().open(tmpFile)
    } finally {
        // Runs even when writing or opening fails, so the button leaves its exporting state, while
        // the exception still propagates.
        isExporting.value = false
    }
}
