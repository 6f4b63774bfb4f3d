/*
 * Holds one part location's cost and sell price for an org, mapped to snake_case JSON keys by
 * kotlinx.serialization.
 */
package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two IDs must be present when decoding, while the price and timestamp fields default to null,
 * so JSON that omits them still decodes.
 */
@Serializable
data class HFPartCost(
    @SerialName("part_location_id")
    val partLocationId: String,
    @SerialName("org_id")
    val orgId: String,
    @SerialName("unit_cost_cents")
    val unitCostCents: Long? = null,
    @SerialName("sell_price_cents")
    val sellPriceCents: Long? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null
)
