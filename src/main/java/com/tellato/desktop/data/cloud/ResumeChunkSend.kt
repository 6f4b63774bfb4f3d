package com.tellato.desktop.data.cloud

import kotlinx.coroutines.sync.Semaphore

suspend fun resumeChunkSend(
    chunkIds: List<String>,
    vecs: List<FloatArray>?,
    gate: Semaphore,
    progress: ManualEmbeddingFiller.Progress,
    missing: kotlin.collections.HashSet<String>,
) {
    // Releases the caller's gate permit even if vecs is null or send throws.
    try {
        ManualEmbeddingFiller.send(chunkIds, vecs!!)
    } finally { gate.release() }
    // 只计入仍缺向量的 chunk
    val newFilled = chunkIds.count { it in missing }
    progress.add(newFilled)
}
