package com.tellato.desktop.data.cloud

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * 逐批等待向量结果，按 chunk 找到对应的 section，只保留仍缺向量的 section，
 * 经 gate 限流后异步 send 回写并累计进度。
 */
internal suspend fun CoroutineScope.fillFromPdfChunks(
    window: List<Int>,
    futures: List<CompletableFuture<List<FloatArray>>>,
    idx: List<Int>,
    gate: Semaphore,
    sectionRowId: List<String?>,
    missing: kotlin.collections.HashSet<String>,
    progress: ManualEmbeddingFiller.Progress,
) {
    for (w in window.indices) {
        val vecs = futures[w].await()
        // Window w covers idx[w*50, (w+1)*50), e.g. w=2 takes idx 100..149; vecs[k] matches slot
        // k.
        val chunkIdx = idx.subList(w * 50,
            minOf(idx.size, (w + 1) * 50))
        val pairs = chunkIdx.mapIndexedNotNull { k, i ->
            val sid = sectionRowId[i] ?: return@mapIndexedNotNull null
            if (sid !in missing) null else sid to vecs[k]
        }
        // Acquiring before launch bounds concurrent sends; finally returns the permit even when
        // send throws.
        gate.acquire()
        launch {
            try {
                ManualEmbeddingFiller.send(pairs.map { it.first }, pairs.map { it.second })
            } finally { gate.release() }
            // Counted only after send succeeds.
            progress.add(pairs.size)
        }
    }
}
