package com.tellato.desktop.data.cloud

private suspend fun kotlinx.coroutines.CoroutineScope.resumePendingEntry(
    p: ManualEmbeddingFiller.Pending,
) {
    try {
        // Stays null if resume throws, so fail then receives null progress.
        var progress: ManualEmbeddingFiller.Progress? = null
        try {
            progress = ManualEmbeddingFiller.resume(p)
            ManualEmbeddingFiller.finish(p.manualId, progress)
        } catch (t: Throwable) {
            ManualEmbeddingFiller.bumpAttempts(p.manualId)
            ManualEmbeddingFiller.fail(p.manualId, progress, t)
        }
    } finally {
        // Clears the running mark even when fail itself throws.
        ManualEmbeddingFiller.running.remove(p.manualId)
    }
}
