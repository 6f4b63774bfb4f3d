package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A part used on a job (table hf_part_usages), drawn from a shelf location or bought in. */
@Serializable
data class HFPartUsage(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("part_location_id") val partLocationId: String? = null,
    @SerialName("part_name") val partName: String = "",
    @SerialName("part_number") val partNumber: String = "",
    val quantity: Int = 1,
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("squawk_id") val squawkId: String? = null,
    @SerialName("work_log_id") val workLogId: String? = null,
    @SerialName("used_at") val usedAt: String? = null,
)
