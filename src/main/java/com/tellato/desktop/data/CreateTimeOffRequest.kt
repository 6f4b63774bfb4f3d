package com.tellato.desktop.data

import com.tellato.core.model.HFTimeOffRequest
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.update
import kotlin.random.Random

/**
 * Returns null on success or when no org is set. On a failed cloud save it returns the exception's
 * message, which may itself be null.
 */
suspend fun SharedStore.createTimeOffRequest(
    startIso: String,
    endIso: String,
    reason: String?,
): String? {
    val org = _state.value.currentOrgId ?: return null
    val who = _state.value.currentUser
    // With no current user, the requester id falls back to "" and the name to "User".
    val rec = HFTimeOffRequest(
        id = "to_" + java.lang.Integer.toHexString(Random.nextInt(0x7FFF_FFFF)),
        orgId = org,
        requesterId = who?.id ?: "",
        requesterName = who?.displayName ?: "User",
        requesterAuthUserId = user?.id,   // scopes "my requests" to me on every device
        startIso = startIso,
        endIso = endIso,
        reason = reason.orEmpty(),
        status = "pending",
        reviewedBy = null,
        reviewedAt = null,
        requestedAt = System.currentTimeMillis(),
    )
    // Optimistic local insert so the UI updates instantly.
    _state.update { it.copy(timeOffRequests = it.timeOffRequests + rec) }
    // The audit entry stays even when the cloud save fails and the request is rolled back.
    logAudit("time_off", rec.id, "created",
        "Requested time off from " + startIso + " to " + endIso)
    // Cloud mirror so admins on other devices see it. Roll the optimistic
    // insert back on failure so a phantom request disappears.
    try {
        cloud.upsertTimeOffRequest(rec)
        cloud.emitOrgEvent(org, deviceId, "time_off_saved")
        return null
    } catch (e: Throwable) {
        _state.update { s ->
            s.copy(
                timeOffRequests = s.timeOffRequests.filterNot { it.id == rec.id },
                writeError = if (isOfflineError(e))
                    t("That change couldn't be saved because the device is offline. Try again later.")
                else
                    t("TellaTo couldn't save that change."),
            )
        }
        return e.message
    }
}
