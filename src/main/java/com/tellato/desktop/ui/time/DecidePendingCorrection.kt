/*
 * Records an approve or reject decision on a time-entry correction through SharedStore and reports
 * failure through caller-owned Compose state.
 */
package com.tellato.desktop.ui.time

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFTimeEntryCorrection
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.decideTimeEntryCorrection
import com.tellato.desktop.i18n.t

/** Approve/Reject a pending correction. */
internal suspend fun decidePendingCorrection(
    correction: HFTimeEntryCorrection,
    applied: Boolean,
    decideError: MutableState<String>,
) {
    val result = SharedStore.decideTimeEntryCorrection(correction.id, applied)
    // Only an Error result writes the message; any other result leaves decideError unchanged.
    if (result is SharedStore.CreateResult.Error) {
        decideError.value = t("Couldn't save that decision: %s", result.message)
    }
}
