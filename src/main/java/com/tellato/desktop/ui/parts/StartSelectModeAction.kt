/*
 * Callback that switches on select mode and adds its part to the shared selection in one step.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartLocation

internal class StartSelectModeAction(
    private val part: HFPartLocation,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectMode.value = true
        // Adding an id that is already present leaves the set unchanged, so repeated calls have no
        // further effect.
        selectedIds.value = selectedIds.value + part.id
    }
}
