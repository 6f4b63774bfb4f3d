package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartRequest

/**
 * Removes the id if already selected, otherwise adds it, assigning a new set.
 */
fun ToggleSelectionAction(req: HFPartRequest, selectedIds: MutableState<Set<String>>) =
    { setSelectedIds(selectedIds, if (getSelectedIds(selectedIds).contains(req.id)) getSelectedIds(selectedIds) - req.id else getSelectedIds(selectedIds) + req.id) }
