package com.tellato.desktop.data.cloud

import com.tellato.core.HFDueRules
import kotlinx.serialization.Serializable

object DueListImporter {

    /** An existing due item row, as loaded for comparison against imported drafts. */
    @Serializable
    data class ExistingRow(
        val id: String,
        val title: String = "",
        val component: String = "",
        val notes: String = "",
        val import_key: String? = null,
        val imported_notes: String? = null,
        val interval_months: Int? = null,
        val interval_days: Int? = null,
        val interval_hours: Double? = null,
        val interval_cycles: Int? = null,
        val last_done_on: String? = null,
        val last_done_hours: Double? = null,
        val last_done_cycles: Int? = null,
        val due_on: String? = null,
        val kind: String? = null,
        val task_code: String? = null,
        val ata_chapter: String? = null,
        val ad_number: String? = null,
        val sb_number: String? = null,
        val vendor_category: String? = null,
        val amm_refs: List<String>? = null,
        val part_number: String? = null,
        val serial_number: String? = null,
    ) {
        /**
         * A row counts as imported if it has an import key or if either notes field carries the
         * marker text. A null imported_notes is treated as empty.
         */
        val fromDueList: Boolean
            get() = import_key != null ||
                (imported_notes ?: "").contains("Imported from due list: ") ||
                notes.contains("Imported from due list: ")
    }

    // ──────────────────────────────────────────────────────────────
    // Disambiguation
    // ──────────────────────────────────────────────────────────────

    /**
     * Assigns each draft the import key computed by HFDueRules.disambiguate.
     * Drafts for which no key is returned are left out of the result.
     */
    fun disambiguate(drafts: List<Draft>): List<Draft> {
        // All three lists follow the drafts' order, so index i refers to the same draft in each.
        val impKeys = drafts.map { it.importKey }
        val partNums = drafts.map { it.partNumber }
        val ambs = drafts.map { it.disambiguator }
        val keys = HFDueRules.disambiguate(impKeys, partNums, ambs)
        // zip stops at the shorter list, so if fewer keys come back than drafts, the trailing
        // drafts are dropped too. Drafts with a null key are discarded, and the rest keep their
        // input order.
        return drafts.zip(keys)
            .mapNotNull { (d, k) -> k?.let { d.copy(importKey = it) } }
    }
}
