/*
 * Models a shop location two ways: ShopLocationRow reads the snake_case row fields, and toModel
 * turns it into HFShopLocation, whose kindLabel maps known kind codes to labels and shows
 * "Location" for any other code.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A shop location defined by the organization.
 */
@Serializable
data class HFShopLocation(
    val id: String,
    val name: String,
    val kind: String = "hangar",
    val isActive: Boolean = true,
    val sortOrder: Int = 0,
) {
    /** Human label for [kind]. */
    val kindLabel: String get() = when (kind) {
        "hangar" -> "Hangar"
        "bay" -> "Bay"
        "crib" -> "Tool crib"
        "bench" -> "Bench"
        "vehicle" -> "Vehicle"
        else -> "Location"
    }
}

/** An hf_shop_locations row. */
@Serializable
internal data class ShopLocationRow(
    val id: String,
    val name: String,
    val kind: String = "hangar",
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("sort_order") val sortOrder: Int = 0,
) {
    /**
     * Arguments are passed by position, so their order must match HFShopLocation's constructor,
     * and swapping id and name would still compile.
     */
    fun toModel() = HFShopLocation(id, name, kind, isActive, sortOrder)
}
