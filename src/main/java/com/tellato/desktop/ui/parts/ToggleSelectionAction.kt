package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartLocation

internal class ToggleSelectionAction(
    private val part: HFPartLocation,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set so the state sees a change; toggling twice restores it.
        selectedIds.value =
            if (part.id in selectedIds.value) selectedIds.value - part.id
            else selectedIds.value + part.id
    }
}
