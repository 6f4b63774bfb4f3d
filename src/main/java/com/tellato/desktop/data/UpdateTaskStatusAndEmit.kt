package com.tellato.desktop.data

import kotlinx.coroutines.flow.update

/**
 * Writes the task status change to the cloud and notifies the org. If either
 * call fails, the task's status is put back to [previous] in the local state
 * and the error message is recorded.
 */
suspend fun updateTaskStatusAndEmit(taskId: String, newStatus: String, orgId: String, previous: String?) {
    try {
        SharedStore.cloud.updateTaskStatus(taskId, newStatus); SharedStore.cloud.emitOrgEvent(orgId, SharedStore.deviceId, "task_updated")
    } catch (t: Throwable) {
        // A null previous leaves every task unchanged, so only the error message is recorded in
        // the state.
        SharedStore._state.update { it.copy(tasks = it.tasks.map { x -> if (x.id == taskId && previous != null) x.copy(status=previous) else x }, error = t.message) }
    }
}
