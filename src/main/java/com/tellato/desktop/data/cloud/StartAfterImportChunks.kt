package com.tellato.desktop.data.cloud

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

private suspend fun kotlinx.coroutines.CoroutineScope.startAfterImportChunks(
    chunkIds: List<List<String>>,
    futures: List<CompletableFuture<List<FloatArray>>>,
    gate: Semaphore,
    progress: ManualEmbeddingFiller.Progress,
) {
    // futures[ci] must hold the vectors for chunkIds[ci].
    chunkIds.forEachIndexed { ci, ids ->
        val vecs = futures[ci].await()
        // Caps concurrent sends; sendChunkAndTrack releases this permit whether send succeeds or
        // throws.
        gate.acquire()
        launch { sendChunkAndTrack(ids, vecs, gate, progress) }
    }
}
