package com.tellato.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A change another device of the org announced (table hf_org_events). */
@Serializable
data class OrgEvent(
    val id: Long,
    @SerialName("org_id") val orgId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("event_type") val eventType: String,
)
