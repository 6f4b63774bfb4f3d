/*
 * Removes an attachment off the main thread, then reloads, keeping busy true until both finish.
 */
package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun removeAttachment(
    scope: CoroutineScope,
    att: HFLogAttachment,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    reloadAfterChange: suspend () -> Unit,
) {
    scope.launch {
        busy.value = true
        // The note is overwritten even with null, which clears any earlier message.
        note.value = withContext(Dispatchers.IO) { removeDocument(att) }
        // The reload runs whatever the note holds.
        reloadAfterChange()
        busy.value = false
    }
}
