/*
 * Decodes a logbook entry row and turns it into the app's HFLogbookEntry model. The property names
 * are snake_case so each one matches a wire key directly. Every field with a default can be
 * missing on decode. Only id, org_id, plane_id and entry_date have no default, so a row without
 * any of them fails to decode. Once decoded, toModel is the single step that produces the model.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/** Wire form of a logbook entry row. */
@Serializable
internal data class LogbookRow(
    val id: String,
    val org_id: String,
    val plane_id: String,
    val work_order_id: String? = null,
    val log_section: String? = null,
    val entry_type: String? = null,
    val custom_type_label: String? = null,
    val entry_date: String,
    val reported_discrepancy: String? = null,
    val performed_by_name: String? = null,
    val aircraft_total_time: Double? = null,
    val tach_time: Double? = null,
    val hobbs_time: Double? = null,
    val body: String = "",
    val is_airworthy: Boolean? = null,
    val discrepancies: String? = null,
    val source_work_log_ids: List<String>? = null,
    val drafted_by_ai: Boolean? = null,
    val signed_at: String? = null,
    val signed_by_name: String? = null,
    val signer_cert_number: String? = null,
    val signer_cert_type: String? = null,
    val repair_station_number: String? = null,
    val supersedes_entry_id: String? = null,
    val void_reason: String? = null,
    val created_by_user_name: String? = null
) {
    /**
     * Copies each field across except org_id, which the model does not receive. A null
     * source_work_log_ids becomes an empty list, and a null drafted_by_ai becomes false. The raw
     * log_section and entry_type strings go to each enum's from function, while every other
     * nullable value passes through as it is.
     */
    fun toModel() = HFLogbookEntry(
        id = id,
        planeId = plane_id,
        workOrderId = work_order_id,
        logSection = HFLogSection.from(log_section),
        entryType = HFLogEntryType.from(entry_type),
        customTypeLabel = custom_type_label,
        entryDate = entry_date,
        reportedDiscrepancy = reported_discrepancy,
        performedByName = performed_by_name,
        aircraftTotalTime = aircraft_total_time,
        tachTime = tach_time,
        hobbsTime = hobbs_time,
        body = body,
        isAirworthy = is_airworthy,
        discrepancies = discrepancies,
        sourceWorkLogIds = source_work_log_ids ?: emptyList(),
        draftedByAI = drafted_by_ai ?: false,
        signedAt = signed_at,
        signedByName = signed_by_name,
        signerCertNumber = signer_cert_number,
        signerCertType = signer_cert_type,
        repairStationNumber = repair_station_number,
        supersedesEntryId = supersedes_entry_id,
        voidReason = void_reason,
        createdByUserName = created_by_user_name
    )
}
