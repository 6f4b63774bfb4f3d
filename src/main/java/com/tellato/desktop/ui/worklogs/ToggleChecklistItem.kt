package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFWorkLog
import com.tellato.data.ManualSearchHit
import com.tellato.desktop.data.SharedStore

/**
 * Flips the done state of a manual reference in the work log's inspection checklist.
 */
suspend fun toggleChecklistItem(workLog: HFWorkLog, ref: ManualSearchHit, isDone: Boolean) {
    // isDone is the item's current state, so the store receives its inverse.
    SharedStore.setWorkLogChecklistItem(
        workLog.id,
        ref.id,
        !isDone,
    )
}
