package com.tellato.desktop.ui.maintenance

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.model.HFMaintenanceDue
import com.tellato.desktop.data.model.HFMaintenanceItem

/** Opens the editor for the due's maintenance item. */
internal fun editDueItem(
    due: HFMaintenanceDue,
    editing: MutableState<HFMaintenanceItem?>,
): () -> Unit = {
    editing.value = due.item
}
