/*
 * Two ways to flip one id in a shared selection set: a class for part locations and a top-level
 * function for part requests.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartLocation
import com.tellato.core.model.HFPartRequest

internal class ToggleSelectionAction(
    private val part: HFPartLocation,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // With {a, b}, toggling a gives {b}, and toggling a again gives {a, b}.
        selectedIds.value =
            if (part.id in selectedIds.value) selectedIds.value - part.id
            else selectedIds.value + part.id
    }
}

/**
 * Returns a lambda rather than an object, and reads and writes the set through getSelectedIds and
 * setSelectedIds instead of the state directly.
 */
fun ToggleSelectionAction(req: HFPartRequest, selectedIds: MutableState<Set<String>>) =
    { setSelectedIds(selectedIds, if (getSelectedIds(selectedIds).contains(req.id)) getSelectedIds(selectedIds) - req.id else getSelectedIds(selectedIds) + req.id) }
