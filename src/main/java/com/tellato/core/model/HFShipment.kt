package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A shipment tracker (table hf_shipments): inbound parts or outbound cores and returns. Status is
 * pending until the carrier refresh sets label_created, in_transit, out_for_delivery, delivered or
 * exception.
 */
@Serializable
data class HFShipment(
    val id: String,
    @SerialName("org_id") val orgId: String,
    val direction: String = "inbound",
    val carrier: String = "",
    @SerialName("tracking_number") val trackingNumber: String = "",
    val description: String = "",
    val counterparty: String = "",
    val status: String = "pending",
    val eta: String? = null,
    @SerialName("part_request_id") val partRequestId: String? = null,
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("is_archived") val isArchived: Boolean = false,
)
