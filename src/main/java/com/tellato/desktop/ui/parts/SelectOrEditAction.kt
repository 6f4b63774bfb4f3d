/*
 * Click callback whose effect depends on the shared select mode: it either toggles the part's id
 * in the selection set or opens the part for editing.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartLocation

internal class SelectOrEditAction(
    private val part: HFPartLocation,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val editing: MutableState<HFPartLocation?>
) : () -> Unit {
    override fun invoke() {
        if (selectMode.value) {
            // A new set is assigned rather than the old one changed, so the state write is seen;
            // toggling twice restores the original set.
            selectedIds.value =
                if (part.id in selectedIds.value) selectedIds.value - part.id
                else selectedIds.value + part.id
        } else {
            editing.value = part
        }
    }
}
