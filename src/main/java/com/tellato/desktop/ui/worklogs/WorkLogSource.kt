package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.util.HFInspectionKind
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Data-source filter for the Work Logs list. Due List records are recognised by
 * a "due list", "due items" or "due-list" mention in the import source name,
 * details or title; inspections by their title.
 */
internal enum class WorkLogSource(val label: String) {
    ALL("All"),
    DUE_LIST("Due List"),
    WORK_CARD("Work Card"),
    INSPECTIONS("Inspections");

    fun matches(wl: HFWorkLog): Boolean = when (this) {
        ALL -> true
        INSPECTIONS -> isInspection(wl)
        DUE_LIST -> isDueList(wl)
        // Work Cards: imported records that are neither Due List items nor
        // inspections.
        WORK_CARD -> wl.isImportedRecord && !isDueList(wl) && !isInspection(wl)
    }

    companion object {
        // An hour-interval code such as "500hr" or "1500 fh" inside a title.
        private val INTERVAL_RE = Regex("\\b\\d{1,4}\\s*-?\\s*(hr|hrs|hour|hours|fh)\\b", RegexOption.IGNORE_CASE)

        fun isInspection(wl: HFWorkLog): Boolean =
            HFInspectionKind.fromTitle(wl.title) != null ||
                // Broad fallbacks: any "inspection" or "package" mention, or an
                // hour-interval code.
                wl.title.lowercase().let { t ->
                    "inspection" in t || "package" in t || INTERVAL_RE.containsMatchIn(t)
                }

        fun isDueList(wl: HFWorkLog): Boolean {
            // A null source name counts as empty. The fields are space-joined, so a phrase split
            // across two fields still matches.
            val hay = ((wl.importSourceName ?: "") + " " + wl.details + " " + wl.title).lowercase()
            return "due list" in hay || "due items" in hay || "due-list" in hay
        }
    }
}
