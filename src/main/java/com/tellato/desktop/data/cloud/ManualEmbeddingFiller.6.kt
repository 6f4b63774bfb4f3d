package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.ml.GteSmallEmbedder
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.postgrest.postgrest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object ManualEmbeddingFiller {

    /**
     * A SupervisorJob keeps one failed sweep from cancelling the other sweeps running in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** Manuals with a fill attempt in flight. */
    private val running = ConcurrentHashMap.newKeySet<String>()

    /** Each manual's in-flight import job; cleared by [cancel]. */
    private val importJobs = ConcurrentHashMap<String, Job>()

    /** The daily background re-check — held so [cancel] can stop the recurring work, not just a
     *  fill already in flight. */
    private var dailyJob: Job? = null

    /**
     * Uploads the vectors in batches of 50, each row keyed by its id in [ids], through the
     * fill RPC. Returns the number of rows the RPC reports as filled.
     */
    private suspend fun send(ids: List<String>, vecs: List<FloatArray>): Int {
        var filled = 0
        // Batches cover consecutive index ranges; 120 ids give 0–49, 50–99 and 100–119.
        for (start in ids.indices step 50) {
            val part = (start until minOf(start + 50, ids.size))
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

    @Serializable
    private data class IdRow(val id: String)
}
