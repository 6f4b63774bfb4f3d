/*
 * Callback object that, when invoked, puts its part into the shared editing state, replacing any
 * part already there.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartLocation

internal class EditPartAction(
    private val part: HFPartLocation,
    private val editing: MutableState<HFPartLocation?>
) : () -> Unit {
    override fun invoke() {
        editing.value = part
    }
}
