/*
 * Pushes a work log status change to the cloud, then emits an org event; if either call throws,
 * the cached work log's status reverts to previous (unless null) and the error message is saved.
 */
package com.tellato.desktop.data

import kotlinx.coroutines.flow.update

suspend fun updateWorkLogStatusAndEmit(workLogId: String, newStatus: String, orgId: String, previous: String?) {
        // The org event is sent with its default event type.
        try { SharedStore.cloud.updateWorkLogStatus(workLogId, newStatus); SharedStore.cloud.emitOrgEvent(orgId, SharedStore.deviceId) }
        catch (t: Throwable) { SharedStore._state.update { it.copy(workLogs = it.workLogs.map { x -> if (x.id == workLogId && previous != null) x.copy(status=previous) else x }, error = t.message) } }
    }
