package com.tellato.desktop.ui.worklogs

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.data.SharedStore

/** AI organize for a work log. SharedStore.organizeWorkLog does the work and
 *  returns the number of matches; the status reports whether anything changed. */
internal suspend fun organizeWorkLogWithAi(
    workLog: HFWorkLog,
    status: MutableState<String?>,
) {
    val n = SharedStore.organizeWorkLog(workLog.id)
    // A count of zero or below reads as no new matches; only a positive count reports an update.
    status.value = if (n > 0) "Updated by AI." else "No new matches found."
}
