/*
 * Asks SharedStore to cancel the shift, then puts the result into the punch error state: its
 * message on failure, null on success.
 */
package com.tellato.desktop.ui.controlcenter

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cancelShift

internal suspend fun cancelShiftWithError(punchError: MutableState<String?>) {
    val r = SharedStore.cancelShift()
    // Success writes null, so an error left from an earlier attempt is cleared.
    punchError.value = when (r) {
        SharedStore.CreateResult.Success -> null
        is SharedStore.CreateResult.Error -> r.message
    }
}
