package com.tellato.desktop.data

import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.update

// ---------- Squawk / work-request actions on the org board (org mode) ----------
suspend fun SharedStore.updateSquawkStatus(squawkId: String, newStatus: String, orgId: String, previous: String?) {
    // A failure of either call, including the org event, reverts the local status; with a null
    // previous the squawk keeps its new status and only the error shows.
    try {
        cloud.updateSquawkStatus(squawkId, newStatus)
        cloud.emitOrgEvent(orgId, deviceId, "squawk_updated")
    } catch (error: Throwable) {
        // Revert the optimistic change and explain it on the sheet.
        _state.update { s ->
            s.copy(
                squawks = s.squawks.map { if (it.id == squawkId && previous != null) it.copy(status = previous) else it },
                squawkError = squawkWriteMessage(error, t("The squawk's status didn't change."))
            )
        }
    }
}
