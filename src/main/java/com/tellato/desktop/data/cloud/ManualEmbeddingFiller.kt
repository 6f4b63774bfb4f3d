package com.tellato.desktop.data.cloud

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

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
     *  1. Waits for all text-embedding futures
     *  2. Posts chunks to the backend in batches of 100 (preserves order)
     *  3. Kicks off the embedding-fill loop when some rows have no vector
     *
     * Returns immediately so the caller (UI) can navigate right away.
     */
    fun startAfterImport(
        manualId: String,
        sourceManualName: String,
        chunkIds:        List<List<String>>,    // per-page chunk IDs (parallel to futures)
        futures:         List<java.util.concurrent.CompletableFuture<List<FloatArray?>>>,
    ) {
        // Claimed before the job exists so that resumePending and the sweep see running.add return
        // false and never start a second worker for this manual.
        running.add(manualId)

        // launch with LAZY so we can store the Job in importJobs BEFORE any code
        // runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Join the futures off-thread so we don't block the coroutine dispatcher.
            val embeddings = withContext(Dispatchers.IO) {
                // get() blocks, hence IO. A failed or cancelled future becomes an empty list, so
                // every chunk of that page gets a null embedding.
                futures.map { future -> runCatching { future.get() }.getOrDefault(emptyList()) }
            }

            // Build CloudChunk list; chunks of pages that failed embedding get no vector.
            val cloudChunks = buildList {
                for (pageIdx in futures.indices) {
                    // chunkIds must have at least one entry per future; ids for pages past
                    // futures.size are ignored.
                    val ids = chunkIds[pageIdx]
                    val vecs = embeddings.getOrElse(pageIdx) { emptyList() }
                    // A page with fewer vectors than ids leaves the trailing chunks with null
                    // embeddings.
                    for (i in ids.indices) {
                        add(BackendApiClient.CloudChunk(
                            id        = ids[i],
                            content   = "",
                            embedding = vecs.getOrNull(i)?.toList(),
                        ))
                    }
                }
            }

            // POST in batches of 100. Track how many rows had a real vector so we
            // can decide whether the null rows need a follow-up embed_chunks pass.
            val orgId = BackendApiClient.currentOrgId()
            var rowsWithEmbeddings = 0
            // Example: 250 chunks post as 100, 100 and 50. A failed insert throws, so later
            // batches are not sent.
            cloudChunks.chunked(100).forEach { batch ->
                rowsWithEmbeddings += batch.count { it.embedding != null }
                BackendApiClient.insertChunks(orgId, manualId, batch).getOrThrow()
            }

            // Rows without a vector were stored with a null embedding: persist the
            // manual and start the embedding-fill loop right away.
            val hasAnyNullRows = rowsWithEmbeddings < cloudChunks.size
            // Example: 240 vectors among 250 rows means 240 < 250, so the fill pass runs.
            if (hasAnyNullRows) {
                // Persisted before filling so that an interrupted fill can be picked up by
                // resumePending.
                remember(orgId, manualId, sourceManualName)
                fillNullEmbeddings(orgId, manualId)
            }
            // Clear the in-memory job-tracking entries.
            importJobs.remove(manualId)
            // Released only after the fill returns, so later sweeps can claim the manual again if
            // it is still pending.
            running.remove(manualId)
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
                        fillNullEmbeddings(pending.orgId, pending.manualId)
                    }
                }
            }
    }

    // ----------------------------------------------------- daily sweep

    private var dailyJob: Job? = null

    /**
     * Periodically sweeps the pending manuals of [orgId] for the remainder of the
     * app session.
     * Idempotent — calling it again cancels the previous loop and restarts it.
     */
    fun startDailySweep(orgId: String) {
        dailyJob?.cancel()
        dailyJob = scope.launch {
            while (isActive) {
                // Wait before each scan.
                delay(DAILY_FIRST_DELAY_MS)
                load()
                    .filter { it.orgId == orgId }
                    .forEach { pending ->
                        if (running.add(pending.manualId)) {
                            // This launch is a child of dailyJob, so cancelling the sweep
                            // (including a restart through startDailySweep) also cancels the fills
                            // it started.
                            launch {
                                fillNullEmbeddings(pending.orgId, pending.manualId)
                            }
                        }
                    }
            }
        }
    }
}
