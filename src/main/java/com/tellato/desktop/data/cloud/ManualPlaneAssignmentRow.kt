package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Assignment of a manual to a plane within an org.
@Serializable
data class ManualPlaneAssignmentRow(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("manual_id") val manualId: String,
    @SerialName("plane_id") val planeId: String,
    @SerialName("plane_tail_number") val planeTailNumber: String = "",
    @SerialName("attached_at") val attachedAt: String? = null,
    @SerialName("attached_by_user_id") val attachedByUserId: String? = null,
)
