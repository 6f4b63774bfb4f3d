package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFManual
import com.tellato.desktop.data.ml.GteSmallEmbedder
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.File

@Suppress("unused")
object ManualEmbeddingFiller {
    private val file =
        File(System.getProperty("user.home"), ".tellato/pending_embeddings.json")

    /**
     * Fills missing embeddings for a manual the cloud already has: downloads its source
     * file, matches the parsed sections to the uploaded rows, embeds them and sends the
     * vectors. Rows that no section matches are embedded from their stored text.
     * Returns null when nothing is missing or the file can't be fetched.
     */
    private suspend fun fillFromPdf(manual: HFManual): Progress? {
        val missing = ids(manual.id, onlyMissing = true).toHashSet()
        if (missing.isEmpty()) return null

        val rows = buildList {
            // Page through the rows 1000 at a time until a short page comes back.
            var from = 0
            while (true) {
                val page: List<RefKey> = getTable()
                    .select(Columns.list("id", "reference_code", "page_start", "page_end",
                        "title", "source_manual_name")) {
                        filter { eq("manual_id", manual.id) }
                        order("id", Order.ASCENDING)
                        range(from.toLong(), (from + 999).toLong())
                    }.decodeList()
                addAll(page)
                // A page of exactly 1000 rows still triggers one more fetch, which may come back
                // empty.
                if (page.size < 1000) break
                from += 1000
            }
        }
        // Prefer the source file name stored on the rows over the manual's file name.
        val sourceName = rows.firstNotNullOfOrNull { it.source_manual_name } ?: manual.fileName
        // Without a cached copy or a storage path there is nothing to download.
        if (!ManualCache.isCached(manual) && manual.storagePath.isNullOrBlank()) return null
        val file = ManualCache.downloadForDesktop(manual)

        // Rows that already have an embedding count as done from the start.
        val prog = Progress(sourceName, rows.size, rows.size - missing.size)

        val sections = ManualImporter.parseManual(file) {}

        // Rows and parsed sections are paired on these four fields.
        fun key(code: String?, start: Int?, end: Int?, title: String?): List<Any?> =
            listOf(code, start, end, title)

        // Match parsed sections to rows by key, taking rows with equal keys in order.
        val pending = HashMap<List<Any?>, ArrayDeque<String>>()
        for (r in rows) {
            pending.getOrPut(
                key(r.reference_code, r.page_start, r.page_end, r.title),
            ) { ArrayDeque<String>() }.addLast(r.id)
        }
        val rowIdForSection: List<String?> =
            sections.map { pending[key(it.referenceCode, it.pageStart, it.pageEnd, it.title)]?.removeFirstOrNull() }
        val matchedIds: HashSet<String> = rowIdForSection.filterNotNull().toHashSet()

        val texts = sections.map {
            ManualImporter.embedText(it.title, it.referenceCode, sourceName, it.bodyText)
        }

        // Only embed chunks that still have a missing id to fill.
        val neededChunks = (0 until (sections.size + 50 - 1) / 50).filter { c ->
            val start = c * 50
            val end = minOf(sections.size, start + 50)
            (start until end).any { rowIdForSection[it]?.let(missing::contains) == true }
        }

        // Embed windows of chunks; the gate bounds how many batches are awaited at once.
        val gate = Semaphore(4)
        // Each window holds up to 40 chunks, so at most 2000 texts go to one embedChunks call.
        for (window in neededChunks.chunked(40)) {
            val windowChunks = window.flatMap { c ->
                val start = c * 50
                val end = minOf(sections.size, start + 50)
                (start until end).toList()
            }
            val batches = GteSmallEmbedder.embedChunks(windowChunks.map { texts[it] }, 50)
            try {
                coroutineScope {
                    batches.forEachIndexed { i, fut ->
                        val batchSections =
                            windowChunks.subList(i * 50, minOf(windowChunks.size, (i + 1) * 50))
                        launch(Dispatchers.IO) {
                            // The permit is held only while waiting for a batch, so at most four
                            // batches are awaited at once; sends run outside it.
                            val vecs = gate.withPermit { fut.join() }
                            val ids = ArrayList<String>()
                            val kept = ArrayList<FloatArray>()
                            batchSections.forEachIndexed { j, s ->
                                val id = rowIdForSection[s]
                                if (id != null && id in missing) {
                                    ids.add(id)
                                    kept.add(vecs[j])
                                }
                            }
                            if (ids.isNotEmpty()) {
                                val sent = send(ids, kept)
                                // Progress grows by the count send returns, not by the ids
                                // offered.
                                prog.add(sent)
                            }
                        }
                    }
                }
            } finally {
                // If a send fails or the scope is cancelled, batches still pending in this window
                // are cancelled; cancel(false) never interrupts work already running.
                batches.forEach { it.cancel(false) }
            }
        }

        // Rows that no parsed section matched are embedded from their stored text.
        val orphans = rows.map { it.id }.filter { it in missing && it !in matchedIds }
        for (chunk in orphans.chunked(50)) {
            val texts = getTable().select(Columns.list(
                "id", "title", "reference_code", "source_manual_name", "body_text")) {
                filter { isIn("id", chunk) }
            }.decodeList<TextRow>().associateBy { it.id }
            // Ids the query did not return are dropped so ids and vecs stay aligned and progress
            // counts only what was embedded.
            val ids = chunk.filter { texts.containsKey(it) }
            val vecs = GteSmallEmbedder.embedBatch(ids.map {
                val r = texts.getValue(it)
                ManualImporter.embedText(r.title, r.reference_code, r.source_manual_name, r.body_text)
            })
            send(ids, vecs)
            prog.add(ids.size)
        }

        return prog
    }

}
