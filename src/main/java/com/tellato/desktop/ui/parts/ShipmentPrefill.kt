package com.tellato.desktop.ui.parts

/**
 * Data to prefill a shipment form with, so the user isn't re-typing what's already known.
 */
data class ShipmentPrefill(
    val direction: String = "inbound",
    val description: String = "",
    val counterparty: String = "",
    val carrier: String? = null,
    val trackingNumber: String = "",
    val partRequestId: String? = null,
    val partMovementId: String? = null,
    val planeId: String? = null,
)
