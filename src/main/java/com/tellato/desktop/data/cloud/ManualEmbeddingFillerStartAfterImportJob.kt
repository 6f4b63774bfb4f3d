package com.tellato.desktop.data.cloud

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

private suspend fun CoroutineScope.runImportJob(
    chunkIds: List<List<String>>,
    sourceManualName: String,
    manualId: String,
    futures: List<CompletableFuture<List<FloatArray>>>,
) {
    var total = 0
    for (ids in chunkIds) total += ids.size
    val progress = ManualEmbeddingFiller.Progress(sourceManualName, total, 0)
    try {
        try {
            val sem = Semaphore(4)
            // Returns only when every child is done, so finish never runs while writes are
            // pending.
            coroutineScope {
                submitAndWrite(chunkIds, futures, sem, progress)
            }
            ManualEmbeddingFiller.finish(manualId, progress)
        } catch (t: Throwable) {
            futures.forEach { it.cancel(false) }
            ManualEmbeddingFiller.fail(manualId, progress, t)
        }
    } finally {
        ManualEmbeddingFiller.running.remove(manualId)
        // Removes the entry only while it still maps to this job, so a newer job for the same
        // manual stays registered.
        ManualEmbeddingFiller.importJobs.remove(manualId, coroutineContext[Job])
    }
}
