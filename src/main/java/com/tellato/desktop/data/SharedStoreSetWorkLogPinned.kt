package com.tellato.desktop.data

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Pin or unpin a work log; on failure the previous pin note is restored and the error is recorded. */
fun SharedStore.setWorkLogPinned(workLogId: String, pinned: Boolean, orgId: String, previous: String?) {
    scope.launch {
        try {
            cloud.setWorkLogPinned(workLogId, pinned)
            cloud.emitOrgEvent(orgId, deviceId)
        } catch (t: Throwable) {
            // Rollback only resets pinNote to previous. A failed event emit also rolls back, even
            // though the pin itself was already saved.
            _state.update {
                it.copy(
                    workLogs = it.workLogs.map { w -> if (w.id == workLogId) w.copy(pinNote = previous) else w },
                    error = t.message,
                )
            }
        }
    }
}
