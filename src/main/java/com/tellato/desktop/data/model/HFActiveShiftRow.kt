package com.tellato.desktop.data.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A published clock-in (table hf_active_shifts, one row per signed-in user). The lunch fields are
 * always written, so a republish clears a lunch the row no longer has.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HFActiveShiftRow(
    @SerialName("user_id") val userId: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("user_name") val userName: String,
    @SerialName("started_at") val startedAt: String,
    @EncodeDefault @SerialName("lunch_out") val lunchOut: String? = null,
    @EncodeDefault @SerialName("lunch_in") val lunchIn: String? = null,
)
