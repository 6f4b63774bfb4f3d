package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A shop tool or piece of equipment (table hf_equipment), with its photo paths and documents. */
@Serializable
data class HFEquipment(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    val name: String,
    val registration: String? = null,
    val photos: List<String> = emptyList(),
    val docs: List<HFEquipmentDoc> = emptyList(),
)

/** A document stored for a piece of equipment: its storage path, the file's name and its kind ("doc"). */
@Serializable
data class HFEquipmentDoc(
    val path: String,
    val name: String = "",
    val kind: String = "doc",
)
