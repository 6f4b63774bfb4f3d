/*
 * Turns a plane's work logs or squawks into PDF rows, writes them to a dated file in the system
 * temp directory, and then shows that file. Both exports run on the IO dispatcher. When an org ID
 * is given, they fetch the business name and logo from the cloud service; any lookup failure
 * becomes null, and the PDF is made without that item. The squawk export can also ask the cloud
 * for an owner approval link before rendering, and it either prints the file or opens it.
 */
package com.tellato.desktop.util

import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFSquawk
import com.tellato.core.model.HFWorkCategory
import com.tellato.core.model.HFWorkLog
import com.tellato.core.model.HFWorkLogStatus
import com.tellato.desktop.data.cloud.HFCloudSyncService
import java.awt.Desktop
import java.awt.print.PrinterJob
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable

/**
 * Builds the work-log / squawk PDFs, writes them to the OS temp dir, and
 * either opens the file in the platform's default PDF viewer (Desktop.open)
 * or sends it to the print dialog.
 *
 * The PDF rendering itself is delegated to [HFPdfExport].
 */
object HFExportOps {

    /**
     * Always opens the written file in the desktop viewer and returns it. Without an orgId, no
     * cloud lookups are made.
     */
    suspend fun exportWorkLogsPdf(
        plane: HFPlane,
        workLogs: List<HFWorkLog>,
        orgId: String?
    ): File = withContext(Dispatchers.IO) {
        val business = resolveBusinessName(orgId)
        // A failed logo fetch is swallowed, so the PDF is rendered without a logo.
        val logo = orgId?.let { runCatching { HFCloudSyncService().fetchOrgLogoBytes(it) }.getOrNull() }

        val rows = workLogs.map { wl ->
            val status = HFWorkLogStatus.fromRaw(wl.status)
            val cat = HFWorkCategory.fromRaw(wl.category).label
            // Blank reference codes are dropped; for example, code "A12" with start page 4 gives
            // ["Ref: A12", "p. 4"].
            val refParts = listOfNotNull(
                wl.referenceCode?.takeIf { it.isNotBlank() }?.let { "Ref: $it" },
                wl.manualPageStart?.let { "p. $it" }
            )
            val personMetaParts = listOfNotNull(
                wl.assignedUserName?.takeIf { it.isNotBlank() }?.let { "Assigned: $it" },
                wl.details.takeIf { it.isNotBlank() }
            )
            HFPdfExport.Row(
                title = wl.title.ifBlank { "Untitled work log" },
                detail = (listOf(cat).filter { it.isNotBlank() } + refParts + personMetaParts).joinToString(" · "),
                statusLabel = status.label
            )
        }

        // Exports with the same tail and label on the same day reuse one file name, so a later
        // export overwrites the earlier one.
        val file = exportFile(plane.tailNumber, "work-logs")
        HFPdfExport.writePdf(
            destinationFile = file,
            businessName = business,
            documentLabel = "Work Logs",
            planeTailNumber = plane.tailNumber,
            planeDisplayName = plane.displayName,
            rows = rows,
            logoBytes = logo
        )
        openInDesktop(file)
        file
    }

    suspend fun exportSquawksPdf(
        plane: HFPlane,
        squawks: List<HFSquawk>,
        orgId: String?,
        /** When true, request an owner approval link for the undecided
         *  squawks from the cloud and print it on the PDF. */
        withApprovalLink: Boolean = false,
        expiresDays: Int = 30,
        /** When true, show the print dialog instead of opening the PDF
         *  in the viewer. */
        print: Boolean = false
    ): File = withContext(Dispatchers.IO) {
        val business = resolveBusinessName(orgId)
        val logo = orgId?.let { runCatching { HFCloudSyncService().fetchOrgLogoBytes(it) }.getOrNull() }

        // Only squawks with no owner decision are sent for approval. If there are none, no link is
        // requested even when withApprovalLink is true.
        val undecided = squawks.filter { it.ownerDecision == null }
        var approvalUrl: String? = null
        var expiryLabel: String? = null
        if (withApprovalLink && undecided.isNotEmpty()) {
            // A failed approval request is swallowed, and the PDF falls back to a plain "Squawk
            // List" with no link.
            val sent = runCatching {
                HFCloudSyncService().sendSquawkApproval(
                    planeId = plane.id,
                    squawkIds = undecided.map { it.id },
                    notes = "",
                    expiresDays = expiresDays,
                    rememberEmail = false
                )
            }.getOrNull()
            if (sent != null) {
                // A blank URL leaves approvalUrl null, which also keeps the document label as
                // "Squawk List".
                approvalUrl = sent.url.takeIf { it.isNotBlank() }
                expiryLabel = "Link expires in $expiresDays days."
            }
        }

        // Detail is notes and reporter joined with " · ", and becomes null when both are missing.
        // A status of "open" shows as "Open". Any owner decision other than approved or denied
        // gets no label.
        val rows = squawks.map { sq ->
            HFPdfExport.Row(
                title = sq.title.ifBlank { "Untitled squawk" },
                detail = listOfNotNull(
                    sq.notes.takeIf { it.isNotBlank() },
                    sq.reportedByUserName?.takeIf { it.isNotBlank() }?.let { "Reported by $it" }
                ).joinToString(" · ").takeIf { it.isNotBlank() },
                statusLabel = sq.status.replaceFirstChar { it.uppercase() },
                ownerDecisionLabel = when (sq.ownerDecision) {
                    "approved" -> "Owner approved"
                    "denied" -> "Owner declined"
                    else -> null
                }
            )
        }

        val file = exportFile(plane.tailNumber, "squawks")
        HFPdfExport.writePdf(
            destinationFile = file,
            businessName = business,
            documentLabel = if (approvalUrl != null) "Squawk Approval" else "Squawk List",
            planeTailNumber = plane.tailNumber,
            planeDisplayName = plane.displayName,
            rows = rows,
            logoBytes = logo,
            approvalUrl = approvalUrl,
            approvalExpiryLabel = expiryLabel
        )
        if (print) {
            // A print failure is raised to the caller.
            val printError = printPdf(file)
            // The file is already written at this point, so it stays in the temp directory even
            // when the error is thrown.
            if (printError != null) error(printError)
        } else {
            openInDesktop(file)
        }
        file
    }

    /**
     * Print [file] via the JDK `PrinterJob` after the OS print dialog is
     * confirmed; the job is labelled [jobName]. Returns null on success or a
     * short human-readable reason the caller can surface; never throws.
     */
    fun printPdf(file: File, jobName: String = file.nameWithoutExtension): String? =
        try {
            // The document is closed by use after printing. A cancelled dialog skips print() but
            // still returns null, the same as success.
            Loader.loadPDF(file).use { doc ->
                val job = PrinterJob.getPrinterJob()
                job.jobName = jobName
                job.setPageable(PDFPageable(doc))
                if (job.printDialog()) {
                    job.print()
                }
            }
            null
        } catch (t: Throwable) {
            // Catching Throwable turns any failure, including a load error, into a message, with a
            // fallback when the message is blank.
            t.message?.takeIf { it.isNotBlank() } ?: "Couldn't print."
        }

    /**
     * Prefers the export name over the org name; if both are blank or the fetch fails, the result
     * is null.
     */
    private suspend fun resolveBusinessName(orgId: String?): String? {
        if (orgId == null) return null
        return runCatching {
            val (name, exportName) = HFCloudSyncService().fetchOrgNames(orgId)
            exportName?.takeIf { it.isNotBlank() } ?: name.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    private fun exportFile(tail: String, label: String): File {
        val stamp = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        // Uppercases the tail and replaces anything outside A–Z, 0–9 and '-' with '_'. For
        // example, "n 12/3" becomes "N_12_3".
        val safeTail = tail.uppercase().replace(Regex("[^A-Z0-9-]"), "_")
        return File(System.getProperty("java.io.tmpdir"), "hangar_flow_${label}_${safeTail}_${stamp}.pdf")
    }

    private fun openInDesktop(file: File) {
        // Open failures are ignored, and on platforms without Desktop support nothing happens; the
        // caller still gets the file.
        runCatching {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(file)
            }
        }
    }
}
