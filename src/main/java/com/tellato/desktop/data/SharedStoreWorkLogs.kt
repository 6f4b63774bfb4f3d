/*
 * Each public setter reads the open shop's org id and the old value from the current state before
 * touching anything, then changes the in-memory list and hands the cloud write to a coroutine on
 * the store's scope, passing that captured value so the worker can restore it. With no shop open,
 * every function returns before any change. createTask is the only one that does its write and
 * rollback inline here.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFTask
import com.tellato.core.model.HFUserProfile
import com.tellato.core.model.HFWorkLog
import com.tellato.core.model.accountId
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.UUID

// A work log's status, assignee and pin, and a task's status, assignee and creation: each is set at
// once on this screen, then written by its worker, which puts the old value back if the write fails.

private fun SharedStore.editWorkLog(id: String, change: (HFWorkLog) -> HFWorkLog) =
    _state.update { s -> s.copy(workLogs = s.workLogs.map { if (it.id == id) change(it) else it }) }

private fun SharedStore.editTask(id: String, change: (HFTask) -> HFTask) =
    _state.update { s -> s.copy(tasks = s.tasks.map { if (it.id == id) change(it) else it }) }

fun SharedStore.updateWorkLogStatus(workLogId: String, newStatus: String) {
    val org = bootstrappedOrgId ?: return
    // Read before editWorkLog runs, so it holds the old status; an unknown id gives null, and
    // editWorkLog then changes nothing.
    val previous = _state.value.workLogs.firstOrNull { it.id == workLogId }?.status
    editWorkLog(workLogId) { it.copy(status = newStatus) }
    scope.launch { updateWorkLogStatusAndEmit(workLogId, newStatus, org, previous) }
}

fun SharedStore.updateWorkLogAssignee(workLogId: String, user: HFUserProfile) {
    val org = bootstrappedOrgId ?: return
    // A profile without an account id leaves the log as it is and nothing is written.
    val userId = user.accountId ?: return
    val previous = _state.value.workLogs.firstOrNull { it.id == workLogId }
    editWorkLog(workLogId) { it.copy(assignedUserId = userId, assignedUserName = user.displayName) }
    scope.launch { updateWorkLogAssigneeAndEmit(workLogId, userId, user.displayName, org, previous) }
}

fun SharedStore.setWorkLogPinned(workLogId: String, pinned: Boolean) {
    val org = bootstrappedOrgId ?: return
    val previous = _state.value.workLogs.firstOrNull { it.id == workLogId }?.pinNote
    editWorkLog(workLogId) { it.copy(pinNote = if (pinned) Instant.now().toString() else null) }
    // The four-argument overload gets the org and the old pin note, which is null when the log was
    // not pinned.
    setWorkLogPinned(workLogId, pinned, org, previous)
}

fun SharedStore.updateTaskStatus(taskId: String, newStatus: String) {
    val org = bootstrappedOrgId ?: return
    val previous = _state.value.tasks.firstOrNull { it.id == taskId }?.status
    editTask(taskId) { it.copy(status = newStatus) }
    scope.launch { updateTaskStatusAndEmit(taskId, newStatus, org, previous) }
}

/** A null [user] leaves the task unassigned. */
fun SharedStore.reassignTask(taskId: String, user: HFUserProfile?) {
    val org = bootstrappedOrgId ?: return
    // Unlike the work-log setters, an unknown task id stops here before any local edit.
    val previous = _state.value.tasks.firstOrNull { it.id == taskId } ?: return
    editTask(taskId) { it.copy(assigneeId = user?.accountId, assigneeName = user?.displayName) }
    // Both old assignee fields go to the worker, since the edit above replaces the id and the name
    // together.
    scope.launch { runReassignTask(taskId, user, org, previous.assigneeId, previous.assigneeName) }
}

/** Adds a task to the board, at once on this screen, then in the cloud; a failed write takes it off again. */
fun SharedStore.createTask(title: String, notes: String, plane: HFPlane?, assignee: HFUserProfile?) {
    val org = bootstrappedOrgId ?: return
    val task = HFTask(
        id = UUID.randomUUID().toString(), orgId = org, title = title, notes = notes, planeId = plane?.id,
        planeTailNumber = plane?.tailNumber, assigneeId = assignee?.accountId, assigneeName = assignee?.displayName,
    )
    // The new task goes first in the list, ahead of existing ones.
    _state.update { it.copy(tasks = listOf(task) + it.tasks) }
    scope.launch {
        try {
            cloud.upsertTask(task)
            cloud.emitOrgEvent(org, deviceId, "task_updated")
            logAudit("task", task.id, "created", "Created task \"$title\"")
        } catch (e: Throwable) {
            // The rollback filters by id on the state as it is now, so other changes made in the
            // meantime stay; the error message is set in the same update.
            _state.update { s -> s.copy(tasks = s.tasks.filterNot { it.id == task.id }, writeError = humanize(e, t("Couldn't create that task."))) }
        }
    }
}
