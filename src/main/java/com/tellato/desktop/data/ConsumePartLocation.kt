/*
 * Builds a coroutine task that removes stock from one part location, applies the server's
 * resulting quantity locally and notifies other devices; on failure it reloads the list and
 * reports an error message.
 */
package com.tellato.desktop.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal fun consumePartLocation(id: String, count: Int, orgId: String, onError: (String) -> Unit): suspend CoroutineScope.() -> Unit = {
    try {
        // The count is negated, so a count of 3 subtracts three, and the returned value, not a
        // local subtraction, becomes the stored quantity.
        val realQty = SharedStore.cloud.adjustPartLocationQuantity(id, -count)
        SharedStore._state.update { s -> s.copy(partLocations = s.partLocations.map { if (it.id == id) it.copy(quantity = realQty) else it }) }
        SharedStore.cloud.emitOrgEvent(orgId, SharedStore.deviceId, "part_location_saved")
    } catch (t: Throwable) {
        //  Adjustment failed — reload part locations from the server.
        runCatching { SharedStore.cloud.fetchPartLocations(orgId) }.onSuccess { rows ->
            SharedStore._state.update { s -> s.copy(partLocations = rows) }
        }
        onError(SharedStore.humanize(t, "Couldn't take that from stock."))
    }
}
