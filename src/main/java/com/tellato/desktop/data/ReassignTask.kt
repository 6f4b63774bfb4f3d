package com.tellato.desktop.data

import com.tellato.core.model.HFUserProfile
import com.tellato.core.model.accountId
import kotlinx.coroutines.flow.update

/**
 * Updates [taskId]'s assignee in the cloud and emits a `task_reassigned` org
 * event. On failure, restores the task's previous assignee in the local state
 * and records the error message.
 */
internal suspend fun runReassignTask(
    taskId: String,
    user: HFUserProfile?,
    orgId: String,
    prevId: String?,
    prevName: String?,
) {
    try {
        SharedStore.cloud.updateTaskAssignee(
            taskId = taskId,
            accountId = user?.accountId,
            assigneeName = user?.displayName,
        )
        // Runs only if the assignee update succeeded. If this emit throws, the catch still
        // restores the local assignee, though the cloud change stays.
        SharedStore.cloud.emitOrgEvent(
            orgId = orgId,
            deviceId = SharedStore.deviceId,
            eventType = "task_reassigned",
        )
    } catch (e: Throwable) {
        // Reverts only the task matching taskId. Other tasks and state fields are kept unchanged.
        SharedStore._state.update {
            it.copy(
                tasks = it.tasks.map { task ->
                    if (task.id == taskId) task.copy(assigneeId = prevId, assigneeName = prevName) else task
                },
                error = e.message,
            )
        }
    }
}
