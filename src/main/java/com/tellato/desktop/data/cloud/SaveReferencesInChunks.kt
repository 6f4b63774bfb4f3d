/*
 * Inserts parsed manual sections as reference rows in batches of 50, each insert launched in the
 * receiver scope with the semaphore capping concurrency; chunkIds is indexed by batch, then
 * position.
 */
package com.tellato.desktop.data.cloud

import io.github.jan.supabase.postgrest.query.PostgrestQueryBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.saveReferencesInChunks(
    sections: List<ParsedManualSection>,
    gate: Semaphore,
    orgId: String,
    manualId: String,
    planeId: String?,
    planeTail: String?,
    sourceManualName: String,
    defaultInspectionKind: String?,
    chunkIds: List<List<String>>,
    progressLock: Any,
    table: PostgrestQueryBuilder,
    onSaved: (Int, Int) -> Unit,
) {
    var saved = 0
    // For example, 120 sections give batches of 50, 50 and 20, with ci running 0 to 2.
    sections.chunked(50).forEachIndexed { ci, batch ->
        val rows = batch.mapIndexed { bi, ps ->
            ManualReferenceInsertRow.from(ps, orgId, manualId, planeId, planeTail, sourceManualName, ps.inspectionKind ?: defaultInspectionKind, null, chunkIds[ci][bi])
        }
        // The permit is released by the launched insert once it finishes.
        gate.acquire()
        launch {
            try {
                table.insert(rows)
                // Launched inserts share saved, so it is updated and reported only under
                // progressLock.
                synchronized(progressLock) {
                    saved += rows.size
                    onSaved(saved, sections.size)
                }
            } finally {
                // Runs even if the insert throws, so a failed batch still frees its permit.
                gate.release()
            }
        }
    }
}
