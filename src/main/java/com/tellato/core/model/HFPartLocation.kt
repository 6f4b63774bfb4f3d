package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parts on the shelf (table hf_part_locations). */
@Serializable
data class HFPartLocation(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("part_number") val partNumber: String = "",
    val quantity: Int = 0,
    @SerialName("stock_status") val stockStatus: String = "ok",
    @SerialName("needs_urgent_reorder") val needsUrgentReorder: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    /** Storage paths in the part-photos bucket. */
    val photos: List<String> = emptyList(),
)
