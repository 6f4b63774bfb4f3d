package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.cloud.HFCloudSyncService
import com.tellato.desktop.data.cloud.HFLogAttachment
import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFExportOps
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the logbook PDF, saves it to Downloads (or tmp), and opens it with the OS. The org logo is optional. */
internal suspend fun exportLogbookPdf(
    plane: HFPlane,
    shop: State<ShopState>,
    auth: State<AuthState>,
    entries: MutableState<List<HFLogbookEntry>>,
    attachments: MutableState<List<HFLogAttachment>>,
    orgId: String,
    note: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    try {
        val out: File =
            withContext(Dispatchers.IO) {
                val home = File(System.getProperty("user.home"), "Downloads")
                val dir = if (home.isDirectory) home else File(System.getProperty("java.io.tmpdir"))
                val businessName = shop.value.exportBusinessName ?: auth.value.orgName
                // Entries with no attachments get no key in this map.
                val counts = attachments.value.groupingBy { it.entryId }.eachCount()
                val file = File(dir, LogbookPdf.fileName(plane.tailNumber))
                // Any logo fetch failure becomes null, and the PDF is built without a logo.
                val logo = runCatching { HFCloudSyncService().fetchOrgLogoBytes(orgId) }.getOrNull()
                LogbookPdf.build(
                    tail = plane.tailNumber,
                    displayName = plane.displayName,
                    shopName = businessName,
                    entries = entries.value,
                    attachmentCounts = counts,
                    outFile = file,
                    logoBytes = logo,
                )
            }
        // A missing or failing OS file handler is ignored, because the PDF is already saved at
        // this point.
        runCatching { Desktop.getDesktop().open(out) }
        // With no Downloads folder the PDF went to the temporary folder, and the note says where.
        note.value = if (out.parentFile == File(System.getProperty("user.home"), "Downloads")) t("Saved to Downloads — %s", out.name)
        else t("Saved — %s", out.path)
    } catch (e: Throwable) {
        note.value = e.message ?: t("Couldn't build the PDF.")
    }
    // Reached after success and after any caught failure, so the exporting flag is always cleared.
    exporting.value = false
}

// Prints the PDF off the UI thread and returns the printer's result message.
internal suspend fun printLogbookPdf(out: File): String? {
    // Whatever printPdf returns is passed straight back to the caller once the IO work finishes.
    return withContext(Dispatchers.IO) {
        HFExportOps.printPdf(out)
    }
}
