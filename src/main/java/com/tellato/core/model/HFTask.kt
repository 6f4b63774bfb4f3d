package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A task on the shop's board (table hf_tasks). */
@Serializable
data class HFTask(
    val id: String,
    @SerialName("org_id") val orgId: String,
    val title: String,
    val notes: String = "",
    val status: String = "open",
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("plane_tail_number") val planeTailNumber: String? = null,
    @SerialName("squawk_id") val squawkId: String? = null,
    @SerialName("assignee_id") val assigneeId: String? = null,
    @SerialName("assignee_name") val assigneeName: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
