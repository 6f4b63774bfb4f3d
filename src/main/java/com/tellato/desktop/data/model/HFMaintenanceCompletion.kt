/*
 * Holds one completion record tying an item to a plane within an org, serialized as JSON whose
 * snake_case keys map onto the camelCase properties.
 */
package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, orgId, itemId, planeId and doneOn; absent hours, cycles and createdAt
 * become null, absent signer name and notes become empty strings.
 */
@Serializable
data class HFMaintenanceCompletion(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("item_id") val itemId: String,
    @SerialName("plane_id") val planeId: String,
    @SerialName("done_on") val doneOn: String,
    @SerialName("done_hours") val doneHours: Double? = null,
    @SerialName("done_cycles") val doneCycles: Int? = null,
    @SerialName("signed_by_name") val signedByName: String = "",
    val notes: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
