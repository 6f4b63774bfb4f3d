/*
 * Saves a batch of squawk drafts for the chosen tail, then sends the outcome to caller state: an
 * error or warnings are stored and busy is cleared, and only a clean result calls onDismiss.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.createSquawksBulk

internal suspend fun saveSquawkBatch(
    plane: HFPlane?,
    payload: List<SharedStore.SquawkDraft>,
    onDismiss: () -> Unit,
    planeTail: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    savedWarnings: MutableState<List<String>>,
) {
    val r = SharedStore.createSquawksBulk(
        planeId = plane?.id,
        planeTailNumber = planeTail.value,
        drafts = payload,
    )
    if (r.error != null) {
        error.value = r.error
        busy.value = false
        return
    }
    // With warnings the dialog stays open to show them, not dismissing.
    if (r.warnings.isNotEmpty()) {
        savedWarnings.value = r.warnings
        busy.value = false
        return
    }
    onDismiss()
}
