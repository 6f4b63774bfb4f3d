package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One logged service of a piece of equipment (table hf_equipment_service_log). */
@Serializable
data class HFEquipmentServiceEntry(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("equipment_id") val equipmentId: String,
    @SerialName("item_id") val itemId: String? = null,
    // The day of the service, YYYY-MM-DD.
    @SerialName("performed_at") val performedAt: String? = null,
    // The equipment's hour meter at the service.
    val hours: Double? = null,
    val notes: String = "",
)
