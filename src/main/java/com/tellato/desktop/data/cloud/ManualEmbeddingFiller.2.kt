package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.postgrest.postgrest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ManualEmbeddingFiller {
    /**
     * SupervisorJob keeps one failing renew job from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // In-flight manual ids for this process.
    private val running = ConcurrentHashMap.newKeySet<String>()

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
                    if (t is kotlinx.coroutines.CancellationException) throw t
                    System.err.println("AI search fill for ${n.manual_id} failed: ${t.message}")
                    val detail = t.hfSafeMessage().orEmpty()
                    // progress is still null when the failure came before fillFromPdf returned, so
                    // no message is shown then.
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
                    kotlinx.coroutines.withContext(
                        kotlinx.coroutines.NonCancellable
                    ) { cleanupSweep(n) }
                }
            } finally {
                running.remove(n.manual_id)
            }
        }
    }
}
