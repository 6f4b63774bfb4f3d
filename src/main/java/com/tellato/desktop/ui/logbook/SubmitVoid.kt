package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogbookEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Append a void, then (unless it failed) reload the ledger and close the form. */
internal suspend fun submitVoid(
    reload: suspend () -> Unit,
    onClose: () -> Unit,
    busyState: MutableState<Boolean>,
    entry: HFLogbookEntry,
    voidReasonState: MutableState<String>,
    noteState: MutableState<String?>,
) {
    // A null note means the void succeeded; any text is the failure shown to the user.
    busyState.value = true
    val note = withContext(Dispatchers.IO) { voidLogbookEntry(entry, voidReasonState) }
    noteState.value = note
    busyState.value = false
    // On failure the form stays open.
    if (note == null) {
        reload()
        onClose()
    }
}
