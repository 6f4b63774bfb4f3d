package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A stock movement of a shelf part (table hf_part_movements). */
@Serializable
data class HFPartMovement(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
)
