package com.tellato.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The request body of the squawk-approval edge function: a link for the owner to decide these squawks. */
@Serializable
data class ApprovalSendBody(
    @SerialName("plane_id") val planeId: String,
    @SerialName("squawk_ids") val squawkIds: List<String>,
    val notes: String,
    @SerialName("expires_days") val expiresDays: Int,
    @SerialName("remember_email") val rememberEmail: Boolean,
)
