package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Update body for a time-off request decision: the new status, who decided it and when.
 */
@Serializable
internal data class DecisionPatch(
    val status: String,
    @SerialName("decided_by_user_id") val decidedByUserId: String?,
    @SerialName("decided_by_name") val decidedByName: String?,
    @SerialName("decided_at") val decidedAt: String,
    @SerialName("updated_at") val updatedAt: String,
)
