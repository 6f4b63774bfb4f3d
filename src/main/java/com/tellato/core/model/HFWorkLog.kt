package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A work log on a plane (table hf_work_logs). */
@Serializable
data class HFWorkLog(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("plane_tail_number") val planeTailNumber: String? = null,
    val title: String,
    val details: String = "",
    val status: String = "open",
    val category: String? = null,
    @SerialName("reference_code") val referenceCode: String? = null,
    @SerialName("source_ata_code") val sourceAtaCode: String? = null,
    @SerialName("manual_page_start") val manualPageStart: Int? = null,
    // The manual section the log is linked to (linkWorkLogToReference, or the import's match).
    @SerialName("reference_id") val referenceId: String? = null,
    @SerialName("manual_page_end") val manualPageEnd: Int? = null,
    @SerialName("reference_title") val referenceTitle: String? = null,
    @SerialName("manual_source_name") val manualSourceName: String? = null,
    @SerialName("assigned_user_id") val assignedUserId: String? = null,
    @SerialName("assigned_user_name") val assignedUserName: String? = null,
    @SerialName("import_source_name") val importSourceName: String? = null,
    @SerialName("is_imported_record") val isImportedRecord: Boolean = false,
    @SerialName("pin_note") val pinNote: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
