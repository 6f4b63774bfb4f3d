package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.ImportTracker
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Manual-References semantic search: ships manual section text to the cloud for
 * embedding and reports progress through [ImportTracker].
 */
object ManualEmbeddingFiller {

    /**
     * Kept on the object itself, so it is shared by every caller and a later call replaces the
     * values from an earlier one.
     */
    private var api: TellaToApi? = null
    private var filterRefs: String? = null

    // ── Main entry point ──────────────────────────────────────────────────────

    /** Remembers the API client and the optional reference filter for later embedding. */
    fun startIfNeeded(api: TellaToApi, filterRefs: String? = null) {
        this.api = api
        this.filterRefs = filterRefs
    }

    // ── Single-manual embedding (call after import) ───────────────────────────

    /** Embed all indexed sections for one manual. Called on the import flow. */
    suspend fun embedDocument(
        apiRef: TellaToApi,
        manualId: String,
        displayName: String,
        brand: String,
    ) {
        // The key is the manual id as given; the display name and brand passed alongside do not
        // change it.
        val key = setManualId(manualId, displayName, brand)

        // TODO: read this manual's indexed sections from ManualSectionStore and embed
        // them via apiRef via the same batching below.
        val sections = emptyList<ManualSectionStore.IndexedSectionRef>()
        // Returning before Progress is built means no ImportTracker job is ever opened for a
        // manual with no sections.
        if (sections.isEmpty()) return

        // Building Progress opens the tracker job and posts "0 of total" at once.
        val progress = Progress(name = displayName, total = sections.size, alreadyDone = 0)

        try {
            val stamped = sections.map {
                EmbedSection(
                    id = it.id,
                    text = it.text,
                    structure_path = it.structurePath,
                    page_start = it.pageStart,
                    page_end = it.pageEnd,
                )
            }
            val results = embedInBatches(apiRef, key, stamped, progress)
            // TODO: persist `results` back to ManualSectionStore once embeddings exist
            progress.complete()
        } catch (t: Throwable) {
            // The job is marked failed before rethrowing, so the tracker never stays on
            // "embedding"; a Throwable without a message gives an empty string.
            progress.fail(t.message ?: "")
            throw t
        }
    }

    // ── Search ────────────────────────────────────────────────────────────────

    data class SearchResult(
        val sectionTitle: String,
        val sourceFile: String,
        val chunkText: String,
        val score: Float,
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

    /** Key used for a manual's AI-search entries; currently the manual id itself. */
    private fun setManualId(manualId: String, title: String, context: String): String {
        return manualId
    }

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
                    detail = t("AI search: %1$s of %2$s", done, total),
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
