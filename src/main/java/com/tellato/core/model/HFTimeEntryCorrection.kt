package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A member's request to correct a time entry (table hf_time_entry_corrections). */
@Serializable
data class HFTimeEntryCorrection(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("time_entry_id") val timeEntryId: String? = null,
    @SerialName("user_name") val userName: String = "",
    @SerialName("requested_minutes") val requestedMinutes: Int? = null,
    val reason: String = "",
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String? = null,
)
