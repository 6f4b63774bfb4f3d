package com.tellato.desktop.data

import com.tellato.core.model.HFSquawk
import com.tellato.core.model.HFTask
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.update

/** Convert-to-task writes the new task, flips the squawk's status, broadcasts
 *  the change and logs it. If any step fails, show a message and revert the
 *  optimistic changes that the cloud did not take. */
suspend fun convertSquawkToTaskSync(
    taskRec: HFTask,
    squawk: HFSquawk,
    orgId: String,
    prevStatus: String,
) {
    // Cloud writes done: 1 the task, 2 the squawk's status as well.
    var saved = 0
    try {
        SharedStore.cloud.upsertTask(taskRec)
        saved = 1
        SharedStore.cloud.updateSquawkStatus(squawk.id, "convertedToTask")
        saved = 2
        SharedStore.cloud.emitOrgEvent(orgId, SharedStore.deviceId, "squawk_converted_to_task")
        // A null tail becomes empty, so the " on TAIL" suffix is left out.
        val tail = squawk.planeTailNumber.orEmpty()
        SharedStore.logAudit(
            "task", taskRec.id, "created",
            "Converted squawk \"" + squawk.title + "\" to a task" +
                (if (tail.isNotBlank()) " on " + tail.uppercase() else ""),
        )
    } catch (e: Throwable) {
        // Any failing step, including the audit log, ends up here. Only local state is reverted, and
        // only where the cloud write failed: the task is dropped and the squawk gets prevStatus back.
        SharedStore._state.update { s ->
            s.copy(
                tasks = if (saved >= 1) s.tasks else s.tasks.filterNot { it.id == taskRec.id },
                squawks = if (saved >= 2) s.squawks else s.squawks.map {
                    if (it.id == squawk.id) it.copy(status = prevStatus) else it
                },
                writeError = SharedStore.squawkWriteMessage(
                    e, t("Couldn't convert that squawk to a task."),
                ),
            )
        }
    }
}
