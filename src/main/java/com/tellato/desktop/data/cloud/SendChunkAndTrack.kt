package com.tellato.desktop.data.cloud

import kotlinx.coroutines.sync.Semaphore

internal suspend fun sendChunkAndTrack(
    ids: List<String>,
    vecs: List<FloatArray>,
    gate: Semaphore,
    progress: ManualEmbeddingFiller.Progress,
) {
    // The permit is released on both paths; progress counts only chunks sent without error.
    try {
        ManualEmbeddingFiller.send(ids, vecs)
    } catch (t: Throwable) {
        gate.release()
        throw t
    }
    gate.release()
    progress.add(ids.size)
}
