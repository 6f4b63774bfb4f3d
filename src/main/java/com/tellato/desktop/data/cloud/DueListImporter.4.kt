package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

object DueListImporter {

    /**
     * Only id lacks a default, so decoding fails only when id is missing and any other absent
     * field takes its default. The snake_case property names are the serialized keys unchanged.
     */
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
    )

}
