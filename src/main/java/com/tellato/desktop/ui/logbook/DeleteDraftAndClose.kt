/*
 * Deletes a draft in a launched coroutine, with the call on the IO dispatcher and busy set while
 * it runs. A null result reloads and then closes.
 */
package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogbookEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun deleteDraftAndClose(
    scope: CoroutineScope,
    e: HFLogbookEntry,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    reloadAfterChange: suspend () -> Unit,
    onClose: () -> Unit,
) {
    scope.launch {
        busy.value = true
        // The delete result is stored as the note, and its nullness picks the branch below.
        val deleteNote = withContext(Dispatchers.IO) { deleteDraft(e) }
        note.value = deleteNote
        busy.value = false
        // A message in the note keeps the composer open.
        if (note.value != null) {
            return@launch
        } else {
            // The reload finishes before onClose runs, so data is refreshed before the composer
            // goes away.
            reloadAfterChange()
            onClose()
        }
    }
}
