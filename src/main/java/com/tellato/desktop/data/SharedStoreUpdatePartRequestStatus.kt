package com.tellato.desktop.data

import com.tellato.core.model.HFPartRequest
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.update

internal suspend fun SharedStore.updatePartRequestStatus(
    partRequestId: String,
    newStatus: String,
    previous: String,
    onError: (String) -> Unit,
    req: HFPartRequest,
    orgId: String
) {
    try {
        // onFailure is inline, so this return leaves the whole function; the finally block still
        // releases the in-flight mark.
        runCatching { cloud.updatePartRequestStatus(partRequestId, newStatus) }
            .onFailure { error ->
                updatePartRequestStatusSetLocal(partRequestId, previous); _state.update { it.copy(error = error.message) }
                onError(humanize(error, "Couldn't change the status.")); return
            }
        // Marking a request installed records the part as used on the job, drawing it from a shelf
        // location that holds enough of that part number if there is one.
        if (newStatus == "installed" && previous != newStatus) {
            // A zero or negative quantity is recorded as one part.
            val qty = req.quantity.coerceAtLeast(1)
            // Matching ignores case and surrounding spaces, so " ab-12 " finds a location holding
            // "AB-12".
            val partNo = req.requestedPart.trim().uppercase()
            // A blank part number never draws from a shelf; the part is then recorded by title and
            // part number with no location.
            val stockedPart = if (partNo.isEmpty()) null
                else _state.value.partLocations
                    .firstOrNull { it.partNumber.trim().uppercase() == partNo && it.quantity >= qty }
            // The installed status is already saved, so if recording the part fails, put the request back
            // to its prior status and tell the user why.
            recordPartUsed(locationId = stockedPart?.id, quantity = qty,
                description = if (stockedPart == null) req.title.trim() else "",
                partNumber = if (stockedPart == null) req.requestedPart.trim() else "",
                planeId = req.planeId, squawkId = req.squawkId, notes = t("Installed from a part request"))
            .onFailure { error ->
                runCatching { cloud.updatePartRequestStatus(partRequestId, previous) }
                // The local status is reset even if the cloud revert above fails.
                updatePartRequestStatusSetLocal(partRequestId, previous)
                onError(t("Not marked installed — the part couldn't be recorded on the job: %s", partUsageMessage(error)))
                return
            }
        }
        // Let the other devices of the org know; best-effort.
        runCatching { cloud.emitOrgEvent(orgId, deviceId, "part_request_updated") }
    } finally {
        // Release the in-flight mark for this request whatever happened above.
        partRequestStatusInFlight.remove(partRequestId)
    }
}
