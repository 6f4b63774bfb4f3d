package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A reported discrepancy on a plane (table hf_squawks). */
@Serializable
data class HFSquawk(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("plane_tail_number") val planeTailNumber: String? = null,
    val title: String,
    val notes: String = "",
    val status: String = "open",
    @SerialName("owner_decision") val ownerDecision: String? = null,
    @SerialName("reported_by_user_name") val reportedByUserName: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    /** Storage paths of its photos (bucket squawk-photos). */
    val photos: List<String> = emptyList(),
)
