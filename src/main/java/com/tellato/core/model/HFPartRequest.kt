package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A part to order (table hf_part_requests); status requested, ordered, received or installed. */
@Serializable
data class HFPartRequest(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    val title: String = "",
    @SerialName("requested_part") val requestedPart: String = "",
    val quantity: Int = 1,
    val status: String = "requested",
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("squawk_id") val squawkId: String? = null,
    @SerialName("need_by_date") val needByDate: String? = null,
    /** urgentAOG, normal or low. */
    val urgency: String = "normal",
    @SerialName("plane_tail_number") val planeTail: String? = null,
    @SerialName("assigned_tech_user_id") val assignedTechUserId: String? = null,
    val notes: String = "",
    @SerialName("work_log_id") val workLogId: String? = null,
)
