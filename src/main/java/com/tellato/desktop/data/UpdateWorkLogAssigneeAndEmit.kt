/*
 * Sends the new assignee to the cloud, then emits a "work_log_reassigned" org event; if either
 * call throws, the local work log gets its previous assignee id and name back and the error
 * message is stored.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFWorkLog
import kotlinx.coroutines.flow.update

suspend fun updateWorkLogAssigneeAndEmit(workLogId: String, assignedUserId: String, assignedUserName: String, orgId: String, previous: HFWorkLog?) {
    try {
        SharedStore.cloud.updateWorkLogAssignee(workLogId, assignedUserId, assignedUserName); SharedStore.cloud.emitOrgEvent(orgId, SharedStore.deviceId, "work_log_reassigned")
    } catch (t: Throwable) {
        // With a null previous, no work log is rolled back, but the error message is still
        // recorded.
        SharedStore._state.update { it.copy(workLogs = it.workLogs.map { x -> if (x.id == workLogId && previous != null) x.copy(assignedUserId=previous.assignedUserId, assignedUserName=previous.assignedUserName) else x }, error = t.message) }
    }
}
