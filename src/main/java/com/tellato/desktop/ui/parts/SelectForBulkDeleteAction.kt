package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartRequest

// Selects only this request and opens the bulk delete confirmation.
fun SelectForBulkDeleteAction(
    req: HFPartRequest,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    confirmBulkDelete: MutableState<Boolean>,
) = {
    setSelectMode(selectMode, true)
    setSelectedIds(selectedIds, setOf(req.id))
    setConfirmBulkDelete(confirmBulkDelete, true)
}
