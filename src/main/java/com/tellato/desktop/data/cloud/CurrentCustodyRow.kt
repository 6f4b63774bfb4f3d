package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * A row of a piece of equipment's current custody. `toModel` turns it into
 * `HFEquipmentCustody`, or returns null when the actor or the date is missing.
 */
@Serializable
internal data class CurrentCustodyRow(
    val equipment_id: String,
    val action: String? = null,
    val actor_user_id: String? = null,
    val actor_name: String? = null,
    val location_id: String? = null,
    val location_name: String? = null,
    val at: String? = null,
    val plane_id: String? = null,
    val plane_tail_number: String? = null,
) {
    fun toModel(): HFEquipmentCustody? {
        // The model needs an actor and a timestamp, so a row missing either becomes null instead
        // of getting a default.
        val actor = actor_user_id ?: return null
        val stamp = at ?: return null
        // Missing names and tail number become empty strings, but location_id and plane_id stay
        // null. The raw, possibly null action goes to HFCustodyAction.from.
        return HFEquipmentCustody(
            equipmentId      = equipment_id,
            action           = HFCustodyAction.from(action),
            actorUserId      = actor,
            actorName        = actor_name ?: "",
            locationId       = location_id,
            locationName     = location_name ?: "",
            at               = stamp,
            planeId          = plane_id,
            planeTailNumber  = plane_tail_number ?: "",
        )
    }
}
