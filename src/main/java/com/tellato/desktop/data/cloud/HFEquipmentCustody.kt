package com.tellato.desktop.data.cloud

import java.time.Instant
import kotlinx.serialization.Serializable

/** One check-in/out event in an item's chain-of-custody trail. Pure dumb model. */
@Serializable
data class HFEquipmentCustody(
    val equipmentId: String,
    val action: HFCustodyAction,
    val actorUserId: String,
    val actorName: String,
    // Where it went on a check-out.
    val locationId: String? = null,
    val locationName: String = "",
    val at: String,                          // ISO-8601 instant stored as a string
    val planeId: String? = null,             // set when checked out ON a plane
    val planeTailNumber: String = "",
) {
    /**
     * Every action other than OUT counts as not out.
     */
    val isOut: Boolean get() = action == HFCustodyAction.OUT

    /** Human-readable destination — "on <tail number>", the location name, or "" when neither is set. */
    val whereLabel: String
        get() = when {
            // A non-blank tail number wins over the location name, so an item checked out on a
            // plane reads "on <tail>" even when a location is also set.
            planeTailNumber.isNotBlank() -> "on $planeTailNumber"
            locationName.isNotBlank() -> locationName
            else -> ""
        }

    /** The ISO instant as an [Instant], or null if unparseable. */
    val atInstant: Instant? get() = runCatching { Instant.parse(at) }.getOrNull()
}
