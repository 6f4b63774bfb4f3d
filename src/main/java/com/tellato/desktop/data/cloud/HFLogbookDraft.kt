/*
 * Holds a drafted logbook entry (body, discrepancy, suggested references, time readings, source
 * work log ids) or an error string, as a kotlinx.serialization value.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any key still decodes; the snake_case property
 * names are the serialized keys.
 */
@Serializable
data class HFLogbookDraft(
    val body: String? = null,
    val reported_discrepancy: String? = null,
    val suggested_references: List<HFLogSuggestedReference>? = null,
    val suggested_total_time: Double? = null,
    val suggested_tach: Double? = null,
    val suggested_hobbs: Double? = null,
    val source_work_log_ids: List<String>? = null,
    val stripped_certification: Boolean? = null,
    val error: String? = null,
)
