package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.ml.GteSmallEmbedder
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.result.decodeList
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ManualEmbeddingFiller {

    private val table get() = SupabaseClientProvider.client.postgrest.from("hf_manual_references")

    // Pages through a manual's section ids 1000 at a time; with onlyMissing, only the
    // sections whose embedding is still null.
    private suspend fun ids(manualId: String, onlyMissing: Boolean): List<String> {
        val out = ArrayList<String>(); val page = 1000
        while (true) {
            val rows = table.select(Columns.list("id")) {
                filter { eq("manual_id", manualId); if (onlyMissing) exact("embedding", null) }
                order("id", Order.ASCENDING)
                // The range is inclusive and starts at the count already read: 0..999, then
                // 1000..1999.
                range(out.size.toLong(), out.size + page - 1L)
            }.decodeList<IdRow>()
            out += rows.map { it.id }
            // A short page ends the loop, so an exact multiple of 1000 costs one extra empty
            // query.
            if (rows.size < page) return out
        }
    }

    /** Resumes embedding the sections left at embedding IS NULL. Returns a Progress,
     *  or null when nothing was pending. */
    suspend fun resume(p: Pending): Progress? {
        val missing = ids(p.manualId, onlyMissing = true).toHashSet()
        if (missing.isEmpty()) return null
        val all = ids(p.manualId, onlyMissing = false)
        // Batches of 50 ids, kept only when at least one of them still lacks an embedding.
        val batches = all.chunked(50).filter { b -> b.any { it in missing } }
        val progress = Progress(p.sourceManualName, all.size, all.size - missing.size)
        val gate = Semaphore(4)
        // Each window holds up to 2000 ids, fetched as 10 lookups of 200.
        for (window in batches.chunked(40)) {
            val byId = HashMap<String, TextRow>()
            window.flatten().chunked(200).forEach { part ->
                table.select(Columns.list("id", "title", "reference_code", "source_manual_name", "body_text")) {
                    filter { isIn("id", part) }
                }.decodeList<TextRow>().forEach { byId[it.id] = it }
            }
            val texts = window.flatten().map { id ->
                val r = byId[id] ?: error("Section $id disappeared while AI search was finishing.")
                ManualImporter.embedText(r.title, r.reference_code, r.source_manual_name, r.body_text)
            }
            // The chunk size 50 must match the batch size above, so that each future pairs with
            // its own batch in the zip below.
            val futures = GteSmallEmbedder.embedChunks(texts, 50)
            try {
                coroutineScope {
                    window.zip(futures).map { (ids, future) ->
                        async {
                            gate.withPermit { ManualTextSearcher.seedFill(future.join()) }
                            // A batch with 30 pending of 50 adds 30.
                            progress.done += ids.count { it in missing }   // only pending rows count
                        }
                    }.awaitAll()
                }
            } finally {
                // If any batch fails, futures not yet started are cancelled; false leaves work
                // already running uninterrupted.
                futures.forEach { it.cancel(false) }
            }
        }
        return progress
    }
}
