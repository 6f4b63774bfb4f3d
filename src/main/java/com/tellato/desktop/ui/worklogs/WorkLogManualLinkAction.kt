/*
 * Links a work log to a manual search hit, then, when a manual is given, fetches its file on the
 * IO dispatcher and opens it in a viewer at the hit's page; linkingId is reset last.
 */
package com.tellato.desktop.ui.worklogs

import androidx.compose.runtime.MutableState

import com.tellato.core.model.HFManual
import com.tellato.core.model.HFWorkLog
import com.tellato.data.ManualSearchHit
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.ui.files.ManualWindowHost

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WorkLogManualLinkAction(
    private val manual: HFManual?,
    private val workLog: HFWorkLog,
    private val hit: ManualSearchHit,
    private val linkingId: MutableState<String?>
) {
    suspend fun run() {
        runCatching { SharedStore.linkWorkLogToReference(workLog.id, hit) }
        val currentManual = manual
        if (currentManual != null) {
            runCatching {
                val file =
                    withContext(Dispatchers.IO) {
                        WorkLogManualDownloadFunction(currentManual)()
                    }
                // A blank title falls back to the file name, and a null pageStart opens at index
                // 0.
                val label = currentManual.title.ifBlank { currentManual.fileName }
                // Hit pages are 1-based; the viewer expects a 0-based index.
                ManualWindowHost.open(
                    file,
                    label,
                    (hit.pageStart ?: 1) - 1,
                    emptyList()
                )
            }
        }
        // Reached even when linking or opening failed, because runCatching absorbs those
        // exceptions.
        linkingId.value = null
    }
}
