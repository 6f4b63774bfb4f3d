/*
 * Holds one part-release record as decoded by kotlinx.serialization and turns it into an
 * HFPartRelease through toModel. Fields pass to that constructor by position, so their order there
 * must match. The doc_type and part_condition strings are resolved through the from functions of
 * their model types, and every date stays a raw string.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any other missing key becomes null, or an empty
 * part_number. Property names are the serialized keys exactly, so renaming one changes which key
 * is read.
 */
@Serializable
internal data class PartReleaseRow(
    val id: String,
    val movement_id: String? = null,
    val part_request_id: String? = null,
    val work_order_id: String? = null,
    val plane_id: String? = null,
    val part_number: String = "",
    val description: String? = null,
    val serial_number: String? = null,
    val lot_batch: String? = null,
    val quantity: Double? = null,
    val doc_type: String? = null,
    val doc_number: String? = null,
    val issuer_name: String? = null,
    val issuer_cert_number: String? = null,
    val issued_on: String? = null,
    val part_condition: String? = null,
    val shelf_life_expires_on: String? = null,
    val cure_date: String? = null,
    val file_path: String? = null,
    val no_doc_reason: String? = null,
    val accepted_at: String? = null,
    val accepted_by_name: String? = null,
    val rejected_at: String? = null,
    val rejected_reason: String? = null,
    val notes: String? = null,
) {
    // A row without a stored quantity is treated as a single part.
    fun toModel() = HFPartRelease(
        id, movement_id, part_request_id, work_order_id, plane_id, part_number, description,
        serial_number, lot_batch, quantity ?: 1.0,
        HFReleaseDocType.from(doc_type), doc_number, issuer_name, issuer_cert_number, issued_on,
        HFPartCondition.from(part_condition), shelf_life_expires_on, cure_date, file_path,
        no_doc_reason, accepted_at, accepted_by_name, rejected_at, rejected_reason, notes,
    )
}
