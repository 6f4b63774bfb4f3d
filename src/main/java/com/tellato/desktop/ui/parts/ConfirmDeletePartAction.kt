/*
 * Callback object, usable wherever a () -> Unit is expected, that marks one part as waiting for
 * delete confirmation.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartLocation

internal class ConfirmDeletePartAction(
    private val part: HFPartLocation,
    private val stockError: MutableState<String?>,
    private val confirmDeletePart: MutableState<HFPartLocation?>
) : () -> Unit {
    override fun invoke() {
        // Any earlier stock error is cleared whenever a new delete is requested.
        stockError.value = null
        confirmDeletePart.value = part
    }
}
