/*
 * A serializable checklist row whose snake_case property names double as the serialized field
 * keys.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name fixes the descriptor name apart from the package; no property has a default, so
 * decoding needs every field.
 */
@Serializable
@SerialName("com.tellato.desktop.data.cloud.HFCloudSyncService.replaceInspectionChecklist.ChecklistRow")
data class ChecklistRow(
    val id: String,
    val org_id: String,
    val plane_id: String,
    val plane_tail_number: String?,
    val title: String?,
    val reference_code: String?,
    val body_text: String?,
    val page_start: Int?,
    val source_manual_name: String?,
    val inspection_kind: String?,
    val ata_codes: List<String>,
    val part_numbers: List<String>,
    val system_tags: List<String>,
    val embedding: String?
)
