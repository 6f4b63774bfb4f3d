package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFManual
import com.tellato.desktop.data.ImportTracker
import com.tellato.desktop.data.ml.GteSmallEmbedder
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.io.File
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Holds the shared state, the pending-embedding file storage, and the entry points
// that start, resume, abandon and sweep embedding work.
object ManualEmbeddingFiller {

    // ---------------------------------------------------------- tuning

    /** Rows per single-embedding RPC call. */
    private const val RPC_ROWS: Int = 50

    /** How many `embed_chunks` RPCs to dispatch in parallel. */
    private const val RPCS_IN_FLIGHT: Int = 4

    /** Chunks to walk when probing for the first null row after a checkpoint. */
    private const val RESUME_WINDOW_CHUNKS: Int = 40

    /**
     * Maximum number of embedding-fill attempts per manual. Once the count
     * reaches this limit the manual is removed from the pending file.
     */
    private const val MAX_ATTEMPTS: Int = 3

    /**
     * How long the daily sweep waits after first launch before its first scan.
     */
    private const val DAILY_FIRST_DELAY_MS: Long = 2L * 60L * 1000L

    // ---------------------------------------------------------- singletons

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Manuals with an in-flight embedding worker in this process. Entries are
     * added before a worker is launched, so a manual is never started twice.
     */
    private val running = ConcurrentHashMap.newKeySet<String>()

    /**
     * Live [Job] references for [startAfterImport], so that [abandon] can cancel
     * the job while also clearing the persisted entry.
     */
    private val importJobs = ConcurrentHashMap<String, Job>()

    /**
     * Unknown keys are skipped instead of failing the whole decode, and null fields are left out
     * of the written JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    // ---------------------------------------------------- file storage
    // Pending manuals are persisted as JSON in [file]. Every read-modify-write
    // cycle runs under [fileLock] so concurrent updates cannot lose each other.

    /** Guards every read-modify-write cycle on [file]. */
    private val fileLock = Any()

    private val file = File(System.getProperty("user.home"), ".tellato/pending_embeddings.json")

    private fun load(): List<Pending> = synchronized(fileLock) {
        // A missing, unreadable or malformed file decodes as an empty list, and the next save
        // overwrites it.
        runCatching { json.decodeFromString(ListSerializer(Pending.serializer()), file.readText()) }.getOrDefault(emptyList())
    }

    private fun save(list: List<Pending>): Result<Unit> = synchronized(fileLock) {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(ListSerializer(Pending.serializer()), list))
        }
    }

    /**
     * JVM monitors are reentrant, so the nested load/save calls reacquire fileLock without
     * deadlocking. Any earlier entry for this manual, with its attempt count, is replaced by a
     * fresh one.
     */
    fun remember(orgId: String, manualId: String, sourceManualName: String): Result<Unit> = synchronized(fileLock) {
        val all = load().filterNot { it.manualId == manualId }
        save(all + Pending(orgId, manualId, sourceManualName))
    }

    private fun forget(manualId: String): Result<Unit> = synchronized(fileLock) {
        save(load().filterNot { it.manualId == manualId })
    }

    /**
     * Increments [manualId]'s attempt counter in the persisted list.  If the count
     * reaches [MAX_ATTEMPTS] the entry is removed entirely rather than incremented,
     * so the next startup sweep will not touch this manual again.
     *
     * The get-increment-filter cycle runs inside a single [fileLock] acquisition so
     * a concurrent [remember] call (e.g. re-import) cannot interleave between the
     * read and the write and lose its new entry.
     */
    private fun bumpAttempts(manualId: String): Result<Unit> = synchronized(fileLock) {
        // Example with MAX_ATTEMPTS = 3: an entry at 2 attempts becomes 3, fails the < 3 check and
        // is dropped instead of saved.
        val all = load()
        val updated = all.mapNotNull { pending ->
            if (pending.manualId != manualId) return@mapNotNull pending
            val next = pending.copy(attempts = pending.attempts + 1)
            // Keep the entry only while it is still under the attempt cap.
            if (next.attempts < MAX_ATTEMPTS) next else null
        }
        save(updated)
    }

    // ---------------------------------------------------- public API

    /**
     * Launches a coroutine that:
     *  1. Awaits each chunk's text-embedding future, in order
     *  2. Writes its vectors through the fill RPC, a few chunks at a time
     *  3. Marks the manual's AI search ready, or failed with the count still missing
     *
     * Returns immediately so the caller (UI) can navigate right away.
     */
    fun startAfterImport(
        manualId: String,
        sourceManualName: String,
        chunkIds:        List<List<String>>,    // per-chunk section row IDs (parallel to futures)
        futures:         List<CompletableFuture<List<FloatArray>>>,
    ) {
        // Claimed before the job exists so that resumePending and the sweep see running.add return
        // false and never start a second worker for this manual. While one already runs, this import
        // starts none either: the manual stays remembered, so its next resume or sweep fills it.
        if (!running.add(manualId)) {
            futures.forEach { it.cancel(false) }
            return
        }

        // launch with LAZY so we can store the Job in importJobs BEFORE any code
        // runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runImportJob(chunkIds, sourceManualName, manualId, futures)
        }
        // Stored before start(), so an abandon call made right after startAfterImport returns
        // already finds the job.
        importJobs[manualId] = job
        job.start()
    }

    /**
     * Cancels the in-flight [startAfterImport] coroutine for [manualId] and removes
     * the persisted entry so [resumePending] will not pick up the orphaned manual
     * on the next launch.
     *
     * Safe to call when there is nothing to cancel (e.g. import already finished).
     */
    fun abandon(manualId: String) {
        // remove returns null once the job has finished, making the cancel a no-op.
        importJobs.remove(manualId)?.cancel()
        forget(manualId)
    }

    /**
     * Resumes embedding for the pending manuals of [orgId] that were interrupted
     * on a previous run, skipping manuals that already have a worker running.
     */
    fun resumePending(orgId: String) {
        // running.add both checks and claims in one atomic step.
        load()
            .filter { it.orgId == orgId }
            .forEach { pending ->
                if (running.add(pending.manualId)) {
                    scope.launch {
                        resumePendingEntry(pending)
                    }
                }
            }
    }

    // ----------------------------------------------------- daily sweep

    /** The daily background re-check — held so [cancel] can stop the recurring work, not just a
     *  fill already in flight. */
    private var dailyJob: Job? = null

    /**
     * Sweeps the manuals of [orgId] that still lack embeddings once a day for the remainder of
     * the app session.
     * Idempotent — calling it again cancels the previous loop and restarts it.
     */
    fun startDailySweep(orgId: String) {
        dailyJob?.cancel()
        dailyJob = scope.launch { runDailySweep(orgId) }
    }

    // Each round waits two minutes, sweeps, then waits out the rest of the day.
    private suspend fun runDailySweep(orgId: String) {
        while (true) {
            delay(DAILY_FIRST_DELAY_MS)
            try {
                sweep(orgId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                System.err.println("AI search daily check failed: ${e.message}")
            }
            // Together with the first delay: 120,000 + 86,280,000 = 86,400,000 ms, 24 hours per round
            // plus sweep time.
            delay(86_280_000)
        }
    }

    /**
     * Fills the missing embeddings of [orgId]'s manuals one at a time.
     * Failures of a single manual are logged and reported on its progress.
     */
    internal suspend fun sweep(orgId: String) {
        val pg = SupabaseClientProvider.client.postgrest
        val todo = pg.rpc(
            "hf_manuals_needing_embedding",
            buildJsonObject { put("p_org_id", orgId) }
        ).decodeList<Needing>()
        if (todo.isEmpty()) return

        // The full manuals are needed as input for fillFromPdf.
        val manuals = HFCloudSyncService().fetchManuals(orgId)

        for (n in todo) {
            // A manual already in flight in this process is skipped; the outer finally always
            // removes the id again.
            if (!running.add(n.manual_id)) continue
            try {
                if (!claim(n.manual_id, release = false)) continue
                var progress: Progress? = null
                var renewJob: Job? = null
                try {
                    val manual = manuals.firstOrNull { it.id == n.manual_id } ?: continue
                    renewJob = scope.launch { renewSweep(n) }
                    progress = fillFromPdf(manual)
                    if (progress != null) verifyFilled(n.manual_id, progress)
                } catch (t: Throwable) {
                    // Cancellation is rethrown so it ends the sweep instead of being logged as a
                    // failed manual.
                    if (t is CancellationException) throw t
                    System.err.println("AI search fill for ${n.manual_id} failed: ${t.message}")
                    val detail = t.hfSafeMessage().orEmpty()
                    // progress is still null when the failure came before fillFromPdf returned;
                    // fillFromPdf then has failed its own progress.
                    progress?.fail(
                        t(
                            "AI search paused — it will continue next time Hangar Flow opens. (%s)",
                            detail
                        )
                    )
                } finally {
                    renewJob?.cancel()
                    // NonCancellable lets cleanupSweep finish even while the sweep is cancelled;
                    // it also runs after the continue on a missing manual.
                    withContext(NonCancellable) { cleanupSweep(n) }
                }
            } finally {
                running.remove(n.manual_id)
            }
        }
    }

    private suspend fun renewSweep(n: Needing) {
        // Never exits by itself; the claim repeats every ten minutes until the coroutine is cancelled.
        while (true) {
            delay(600_000)
            try {
                claim(n.manual_id, false)
            } catch (e: Throwable) {
                // ignored; the claim is tried again on the next round
            }
        }
    }

    /**
     * Releases the sweep's claim. Exceptions from claim, cancellation included, come back as a
     * failed Result rather than being thrown.
     */
    private suspend fun cleanupSweep(n: Needing): Result<Boolean> = runCatching {
        claim(n.manual_id, true)
    }

    // Completes the progress when no section is left without an embedding, otherwise fails it.
    private suspend fun verifyFilled(manualId: String, progress: Progress) {
        val missing = ids(manualId, onlyMissing = true).size
        if (missing == 0) return progress.complete()
        // The still-missing count fills the %s placeholder, so the message reports how many
        // sections remain.
        progress.fail(t("AI search incomplete — %s sections still not searchable. It will retry next time Hangar Flow opens.", missing))
    }

    /**
     * Claims this manual for embedding work, or releases it when [release] is `true`, through
     * `hf_claim_manual_embedding`, and returns the boolean the server answers.
     */
    internal suspend fun claim(manualId: String, release: Boolean): Boolean =
        SupabaseClientProvider.client.postgrest
            .rpc(
                "hf_claim_manual_embedding",
                buildJsonObject {
                    // The keys must match the argument names of hf_claim_manual_embedding, because
                    // PostgREST binds RPC arguments by name; with p_release true the call releases
                    // the claim instead of taking it.
                    put("p_manual_id", manualId)
                    put("p_release", release)
                },
            )
            .decodeAs<Boolean>()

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
                val page: List<RefKey> = table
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

        return prog.failOnThrow(manual.id) {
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

            // Embed windows of chunks; the gate bounds how many sends are in flight at once.
            val gate = Semaphore(RPCS_IN_FLIGHT)
            // Each window holds up to 40 chunks, so at most 2000 texts go to one embedChunks call.
            for (window in neededChunks.chunked(40)) {
                val windowChunks = window.flatMap { c ->
                    val start = c * 50
                    val end = minOf(sections.size, start + 50)
                    (start until end).toList()
                }
                val batches = GteSmallEmbedder.embedChunks(windowChunks.map { texts[it] }, 50)
                try {
                    coroutineScope { fillFromPdfChunks(window, batches, windowChunks, gate, rowIdForSection, missing, prog) }
                } finally {
                    // If a send fails or the scope is cancelled, batches still pending in this window
                    // are cancelled; cancel(false) never interrupts work already running.
                    batches.forEach { it.cancel(false) }
                }
            }

            // Rows that no parsed section matched are embedded from their stored text.
            val orphans = rows.map { it.id }.filter { it in missing && it !in matchedIds }
            for (chunk in orphans.chunked(50)) {
                val texts = table.select(Columns.list(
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
        }
    }

    /**
     * Waits for each batch of vectors, finds each chunk's section, keeps only the sections still
     * missing a vector, and sends them back asynchronously through the gate, adding to the progress.
     */
    private suspend fun CoroutineScope.fillFromPdfChunks(
        window: List<Int>,
        futures: List<CompletableFuture<List<FloatArray>>>,
        idx: List<Int>,
        gate: Semaphore,
        sectionRowId: List<String?>,
        missing: HashSet<String>,
        progress: Progress,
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
                    send(pairs.map { it.first }, pairs.map { it.second })
                } finally { gate.release() }
                // Counted only after send succeeds.
                progress.add(pairs.size)
            }
        }
    }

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
    private suspend fun resume(p: Pending): Progress? {
        val missing = ids(p.manualId, onlyMissing = true).toHashSet()
        if (missing.isEmpty()) return null
        val all = ids(p.manualId, onlyMissing = false)
        // Batches of 50 ids, kept only when at least one of them still lacks an embedding.
        val batches = all.chunked(50).filter { b -> b.any { it in missing } }
        val progress = Progress(p.sourceManualName, all.size, all.size - missing.size)
        val gate = Semaphore(RPCS_IN_FLIGHT)
        return progress.failOnThrow(p.manualId) {
            // Each window holds up to 2000 ids, fetched as 10 lookups of 200.
            for (window in batches.chunked(RESUME_WINDOW_CHUNKS)) {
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
                // its own batch.
                val futures = GteSmallEmbedder.embedChunks(texts, 50)
                try {
                    coroutineScope { resumeChunks(window, futures, gate, progress, missing) }
                } finally {
                    // If any batch fails, futures not yet started are cancelled; false leaves work
                    // already running uninterrupted.
                    futures.forEach { it.cancel(false) }
                }
            }
        }
    }

    /**
     * futures[ci] must hold the vectors for window[ci]; awaiting in index order means a slow early
     * chunk delays later sends.
     */
    private suspend fun CoroutineScope.resumeChunks(
        window: List<List<String>>,
        futures: List<CompletableFuture<List<FloatArray>>>,
        gate: Semaphore,
        progress: Progress,
        missingIds: HashSet<String>,
    ) {
        window.forEachIndexed { ci, ids ->
            val vecs = futures[ci].await()
            // Acquiring before launch caps concurrent sends at the gate's permits.
            gate.acquire()
            launch { resumeChunkSend(ids, vecs, gate, progress, missingIds) }
        }
    }

    private suspend fun resumeChunkSend(
        chunkIds: List<String>,
        vecs: List<FloatArray>,
        gate: Semaphore,
        progress: Progress,
        missing: HashSet<String>,
    ) {
        // Releases the caller's gate permit even if send throws.
        try {
            send(chunkIds, vecs)
        } finally { gate.release() }
        // Only chunks that still lacked a vector are counted.
        val newFilled = chunkIds.count { it in missing }
        progress.add(newFilled)
    }

    private suspend fun resumePendingEntry(
        p: Pending,
    ) {
        try {
            // Stays null if resume throws; resume has then failed its own progress.
            var progress: Progress? = null
            try {
                progress = resume(p)
                finish(p.manualId, progress)
            } catch (t: Throwable) {
                bumpAttempts(p.manualId)
                fail(p.manualId, progress, t)
            }
        } finally {
            // Clears the running mark even when fail itself throws.
            running.remove(p.manualId)
        }
    }

    private suspend fun CoroutineScope.runImportJob(
        chunkIds: List<List<String>>,
        sourceManualName: String,
        manualId: String,
        futures: List<CompletableFuture<List<FloatArray>>>,
    ) {
        var total = 0
        for (ids in chunkIds) total += ids.size
        val progress = Progress(sourceManualName, total, 0)
        try {
            try {
                val sem = Semaphore(RPCS_IN_FLIGHT)
                // Returns only when every child is done, so finish never runs while writes are
                // pending.
                coroutineScope {
                    startAfterImportChunks(chunkIds, futures, sem, progress)
                }
                finish(manualId, progress)
            } catch (t: Throwable) {
                futures.forEach { it.cancel(false) }
                fail(manualId, progress, t)
            }
        } finally {
            running.remove(manualId)
            // Removes the entry only while it still maps to this job, so a newer job for the same
            // manual stays registered.
            importJobs.remove(manualId, coroutineContext[Job])
        }
    }

    private suspend fun CoroutineScope.startAfterImportChunks(
        chunkIds: List<List<String>>,
        futures: List<CompletableFuture<List<FloatArray>>>,
        gate: Semaphore,
        progress: Progress,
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

    private suspend fun sendChunkAndTrack(
        ids: List<String>,
        vecs: List<FloatArray>,
        gate: Semaphore,
        progress: Progress,
    ) {
        // The permit is released on both paths; progress counts only chunks sent without error.
        try {
            send(ids, vecs)
        } catch (t: Throwable) {
            gate.release()
            throw t
        }
        gate.release()
        progress.add(ids.size)
    }

    /**
     * Uploads the vectors in batches of 50, each row keyed by its id in [ids], through the
     * fill RPC. Returns the number of rows the RPC reports as filled.
     */
    private suspend fun send(ids: List<String>, vecs: List<FloatArray>): Int {
        var filled = 0
        // Batches cover consecutive index ranges; 120 ids give 0–49, 50–99 and 100–119.
        for (start in ids.indices step RPC_ROWS) {
            val part = (start until minOf(start + RPC_ROWS, ids.size))
            val rows = buildJsonArray {
                for (idx in part) add(buildJsonObject {
                    put("id", ids[idx])
                    // vecs is matched to ids by position, so it must hold at least as many entries
                    // as ids.
                    put("embedding", JsonPrimitive(GteSmallEmbedder.toPgVector(vecs[idx])))
                })
            }
            val res = SupabaseClientProvider.client.postgrest.rpc("hf_fill_manual_ref_embeddings", buildJsonObject { put("p_rows", rows) })
            filled += res.decodeAs<Int>()
        }
        return filled
    }

    /** Re-reads what's still missing and decides the manual's end state: forgotten and marked
     *  complete, or flagged with the true remaining count. */
    private suspend fun finish(manualId: String, progress: Progress?) {
        // The missing rows are re-read here rather than trusting the counts send() summed, so the
        // reported remainder reflects the stored state.
        val remaining = ids(manualId, onlyMissing = true).size
        if (remaining == 0) {
            forget(manualId)
            progress?.complete()
        } else {
            System.err.println("AI search fill for $manualId: $remaining sections still without a vector.")
            progress?.fail(t("AI search incomplete — %s sections still not searchable. It will retry next time Hangar Flow opens.", remaining))
        }
    }

    /**
     * Stops everything in flight — the recurring daily re-check and the background sweeps —
     * and clears the running and import bookkeeping.
     */
    fun cancel() {
        dailyJob?.cancel()
        dailyJob = null
        // Only the children are cancelled; the scope's own job stays active, so later launches
        // still run.
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() } // background sweeps
        running.clear()
        importJobs.clear()
    }

    /** Shows a failure on the manual's progress, if there is one. */
    private fun fail(manualId: String, progress: Progress?, t: Throwable) {
        // On the JVM, coroutine cancellation exceptions extend this type, so cancelled sweeps are
        // caught here.
        if (t is CancellationException) return // a reset cancelled us; not a real failure to report
        System.err.println("AI search fill for $manualId stopped: ${t.message}")
        progress?.fail(t("AI search paused — it will continue next time Hangar Flow opens. (%s)", t.hfSafeMessage() ?: ""))
    }

    /** Runs [block]; when it throws, the failure shows on this progress before it goes on up. */
    private suspend fun Progress.failOnThrow(manualId: String, block: suspend () -> Unit): Progress =
        try { block(); this } catch (t: Throwable) { fail(manualId, this, t); throw t }

    /**
     * Property names are the serialized keys as written; defaulted fields may be absent when
     * decoding.
     */
    @Serializable
    private data class Needing(
        val manual_id: String,
        val title: String? = null,
        val missing: Int = 0,
        val total: Int = 0,
    )

    /** A "catch this manual up" request. */
    @Serializable
    data class Pending(
        val orgId: String,
        val manualId: String,
        val sourceManualName: String,
        val attempts: Int = 0,
    )

    @Serializable
    private data class RefKey(
        val id: String,
        val reference_code: String? = null,
        val page_start: Int? = null,
        val page_end: Int? = null,
        val title: String? = null,
        val source_manual_name: String? = null,
    )

    // Holds the id, title, reference code, source manual name and body text of a manual entry;
    // only id is required, the other fields default to null when missing.
    @Serializable private data class TextRow(
        val id: String,
        val title: String? = null,
        val reference_code: String? = null,
        val source_manual_name: String? = null,
        val body_text: String? = null,
    )

    /**
     * One embedding job in [ImportTracker]: started on creation, advanced by [add],
     * and finished with [complete] or [fail].
     */
    private class Progress(
        val name: String,
        val total: Int,
        alreadyDone: Int,
    ) {
        /**
         * Every ImportTracker call uses this label as the job key, so two manuals with the same
         * display name share one entry.
         */
        val label = t("AI search · %s", name)
        /**
         * add() runs under this lock so concurrent batches never lose an increment: with total 8,
         * batches of 3 and 5 post 3 then 8, or 5 then 8.
         */
        private val lock = Mutex()
        private var done = alreadyDone

        init {
            ImportTracker.startJob(label)
            post()
        }

        suspend fun add(n: Int) = lock.withLock {
            done += n
            post()
        }

        private fun post() {
            ImportTracker.updateJob(
                label,
                ImportProgress(
                    phase = "embedding",
                    current = done,
                    total = total,
                    message = t("AI search: %1\$s of %2\$s", done, total),
                ),
            )
        }

        fun complete() {
            ImportTracker.completeJob(
                label,
                t("AI search ready — %s sections", total),
            )
        }

        fun fail(message: String) {
            ImportTracker.failJob(label, message)
        }
    }
}
