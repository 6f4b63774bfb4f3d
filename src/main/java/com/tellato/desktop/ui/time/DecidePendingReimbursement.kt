/*
 * Sends an approve or reject decision on a reimbursement to SharedStore by its id and surfaces
 * failure in caller-owned Compose state.
 */
package com.tellato.desktop.ui.time

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFReimbursement
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.decideReimbursement
import com.tellato.desktop.i18n.t

/** Approve/Reject a pending reimbursement. */
internal suspend fun decidePendingReimbursement(
    reimbursement: HFReimbursement,
    approve: Boolean,
    decideError: MutableState<String>,
) {
    // Suspends until the store answers; decideError is touched only afterwards.
    val result = SharedStore.decideReimbursement(reimbursement.id, approve)
    if (result is SharedStore.CreateResult.Error) {
        decideError.value = t("Couldn't save that decision: %s", result.message)
    }
}
