/*
 * Builds the sheet on the IO dispatcher, writes a success or failure message to the status state,
 * then clears the generating flag.
 */
package com.tellato.desktop.ui.quickpic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateSheet(
    labels: List<QpLabel>,
    size: MutableState<HFLabelSize>,
    status: MutableState<String>,
    generating: MutableState<Boolean>,
) {
    try {
        // runCatching turns any exception from the build into a failure status instead of letting
        // it propagate.
        runCatching { withContext(Dispatchers.IO) { buildSheetOnIo(labels, size) } }
            .onSuccess { setStatus(status, "Opened a ${labels.size}-label sheet — print or save it (Ctrl/Cmd+S), then cut and stick.") }
            .onFailure { setStatus(status, "Couldn't build the sheet: ${it.message}") }
    } finally {
        // Being in finally, the flag resets even on cancellation or a throwing status update.
        setGenerating(generating, false)
    }
}
