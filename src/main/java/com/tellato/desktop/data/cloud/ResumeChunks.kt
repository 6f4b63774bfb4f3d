package com.tellato.desktop.data.cloud

import java.util.HashSet
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * futures[ci] must hold the vectors for window[ci]; awaiting in index order means a slow early
 * chunk delays later sends.
 */
private suspend fun kotlinx.coroutines.CoroutineScope.resumeChunks(
    window: List<List<String>>,
    futures: List<CompletableFuture<List<FloatArray>>>,
    gate: Semaphore,
    progress: ManualEmbeddingFiller.Progress,
    missingIds: HashSet<String>,
) {
    window.forEachIndexed { ci, ids ->
        val vecs = futures[ci].await()
        // Acquiring before launch caps concurrent sends at the gate's permits.
        gate.acquire()
        launch { sendChunkTrackingMissing(ids, vecs, gate, progress, missingIds) }
    }
}
