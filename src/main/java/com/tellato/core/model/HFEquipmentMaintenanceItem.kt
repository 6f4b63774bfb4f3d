package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A recurring service or calibration of a piece of equipment (table hf_equipment_maintenance_items). */
@Serializable
data class HFEquipmentMaintenanceItem(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("equipment_id") val equipmentId: String,
    @SerialName("item_kind") val itemKind: String = "service",
)
