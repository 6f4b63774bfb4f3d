package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A member's request to correct a time entry (table hf_time_entry_corrections). */
@Serializable
data class HFTimeEntryCorrection(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String? = null,
)
