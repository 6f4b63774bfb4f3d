package com.tellato.desktop.ui.time

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFTimeEntryCorrection
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.decideTimeEntryCorrection
import com.tellato.desktop.i18n.t

/** Approve/Reject a pending correction. */
internal suspend fun decidePendingCorrection(
    c: HFTimeEntryCorrection,
    applied: Boolean,
    decideError: MutableState<String>,
) {
    val r = SharedStore.decideTimeEntryCorrection(c.id, applied)
    // Only an Error is reported here; any other result leaves decideError unchanged, so an earlier
    // message stays.
    if (r is SharedStore.CreateResult.Error) {
        decideError.value = t("Couldn't save that decision: %s", r.message)
    }
}
