package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import java.io.File

/**
 * Imports a document file into the desktop app, as either a due list or
 * work logs, depending on what the parser finds in it.
 */
object DocumentImport {

    data class Result(
        val kind: ParsedImport.Kind,
        val count: Int,
        val parseSummary: String,
        val saveMessage: String,
        val flagged: Boolean,
        /** Set when a due list carried aircraft times for a known plane;
         *  nothing has been written to the plane yet. */
        val timesOffer: DueListPlaneTimes.Offer? = null
    )

    /** Only admins and lead techs may change a plane's times. */
    fun canUpdatePlaneTimes(): Boolean {
        val a = AuthManager.state.value
        return a.isAdmin || a.isLeadTech
    }

    /** Writes a confirmed times offer, refreshes SharedStore and returns a
     *  confirmation line for the import screen's log. */
    suspend fun applyTimesOffer(offer: DueListPlaneTimes.Offer): String {
        // Rechecked at apply time, so an offer is never written unless the current user is an
        // admin or lead tech.
        if (!canUpdatePlaneTimes()) {
            throw IllegalStateException(
                t("Only an admin or lead can change the aircraft's times.")
            )
        }
        DueListPlaneTimes.apply(offer)
        // Refresh only after the write so the store shows the plane's new times.
        SharedStore.refresh()
        return t("%1\$s updated: %2\$s", offer.tail, offer.detail)
    }

    suspend fun importFile(
        file: File,
        orgId: String,
        planeId: String?,
        tail: String,
        onProgress: (ImportProgress) -> Unit
    ): Result {
        val parsed = WorkLogImporter.parseDocument(file, onProgress)
        if (parsed.kind == ParsedImport.Kind.DUE_LIST) {
            // A due list can only be saved against the plane's cloud id.
            val p = planeId ?: throw IllegalStateException(
                t("%s isn't saved to the cloud yet, so its due list can't be added to What's Due.", tail)
            )
            val save = DueListImporter.save(orgId, p, file.name, parsed, onProgress)
            // Flag when the parser's summary holds a warning marker or the save rejected any
            // items.
            val flagged = parsed.summary.contains("\u26a0") || save.rejected.isNotEmpty()
            // offer the due list's unit times for the plane's own times
            val plane = SharedStore.state.value.planes.firstOrNull { it.id == p }
            val timesOffer = plane?.let { DueListPlaneTimes.offer(it, parsed.unitTimes) }
            // Count covers both new and changed items, e.g. 3 added and 2 updated reports 5.
            return Result(ParsedImport.Kind.DUE_LIST, save.added + save.updated, parsed.summary,
                save.message, flagged, timesOffer)
        } else {
            if (parsed.rows.isEmpty()) throw IllegalStateException(t("Nothing to import was found in this file"))
            // attach new jobs to the currently open job card when there is one
            val open = planeId?.let { SharedStore.openWorkOrderForPlane(it) }
            val wl = WorkLogImporter.saveWorkLogs(
                orgId, planeId, tail, file.name, parsed.rows, open?.id, onProgress
            )
            val flagged = parsed.summary.contains("\u26a0") || wl.similarOpen > 0
            return Result(ParsedImport.Kind.WORK_LOGS, wl.created, parsed.summary, wl.message, flagged)
        }
    }
}
