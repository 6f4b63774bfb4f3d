/*
 * Holds the body sent to ask for a drafted logbook entry, with snake_case fields. The companion
 * factory builds it from a draft source, a section and an entry type, storing the raw values of
 * the section and type.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/** A request to generate a draft log entry. */
@Serializable
data class LogbookDraftRequest(
    val plane_id: String,
    val work_order_id: String? = null,
    val work_log_ids: List<String>? = null,
    val log_section: String,
    val entry_type: String,
    val language: String? = null
) {
    companion object {
        fun of(
            planeId: String,
            source: HFLogbookDraftSource,
            section: HFLogSection,
            type: HFLogEntryType,
            language: String?
        ): LogbookDraftRequest {
            // Send either the work order OR the individual work-log ids, never both.
            val woId = source.workOrderId
            // An empty id list also becomes null rather than an empty array. For example, work
            // order "w1" with ids [a, b] yields work_order_id "w1" and work_log_ids null, while no
            // work order with ids [a, b] yields work_log_ids [a, b].
            val wlIds = if (source.workLogIds.isNotEmpty() && source.workOrderId == null)
                            source.workLogIds else null
            return LogbookDraftRequest(
                plane_id = planeId,
                work_order_id = woId,
                work_log_ids = wlIds,
                log_section = section.raw,
                entry_type = type.raw,
                language = language
            )
        }
    }
}
