package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reads and writes guided-maintenance runs stored in the hf_guided_runs table.
 * Step ticks go through the hf_guided_run_set_step RPC.
 */
object GuidedRunCloud {

    /**
     * Re-reads the provider on every access rather than keeping one client.
     */
    private val client get() = SupabaseClientProvider.client

    @Serializable
    private data class CompletedPatch(val completed_at: String?)

    /** All LIVE guided runs for this org. */
    suspend fun fetch(orgId: String): List<HFGuidedRun> =
        client.postgrest.from("hf_guided_runs").select {
            filter { eq("org_id", orgId) }
        }.decodeList<GuidedRunRow>()
            .filter { it.isLive }
            .map { it.toModel() }

    /**
     * The walkthrough this session should open: the first run for the log that
     * isn't completed, else the one started most recently.
     */
    suspend fun openRunFor(orgId: String, workLogId: String): HFGuidedRun? {
        val mine = fetch(orgId).filter { it.workLogId == workLogId }
        return mine.firstOrNull { it.completedAt.isNullOrBlank() }
            ?: mine.maxByOrNull { it.startedAt ?: "" }
    }

    /**
     * Tick or untick one step through the step RPC. Returns the done-set the
     * server reports plus any error message.
     */
    suspend fun setStepDone(
        run: HFGuidedRun,
        stepIndex: Int,
        done: Boolean,
        nowIso: String,
    ): Pair<Set<Int>?, String?> {
        return try {
            val res = client.postgrest.rpc(
                "hf_guided_run_set_step",
                buildJsonObject {
                    put("p_run_id", run.id)
                    put("p_step_index", stepIndex)
                    put("p_done", done)
                },
            )
            val arr = res.decodeAs<JsonElement>() as? JsonArray
            // Non-numeric entries are dropped, and a non-array reply becomes an empty set, not
            // null. Null is kept to mean failure.
            val set = arr?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
                ?.toSet() ?: emptySet()
            // The RPC only flips the done set, so reconcile completed_at with
            // whether every step is now done. A failure here is ignored.
            val total = run.steps.size
            // A run with no steps never counts as complete. With 3 steps, a set of {0,1,2}
            // completes it, {0,2} doesn't, and indices of 3 or more are ignored.
            val nowComplete = total > 0 && (0 until total).all { it in set }
            // Patch only when the completion state flips, so ticks that leave it unchanged cost no
            // extra write.
            if (nowComplete != run.isComplete) {
                runCatching {
                    client.postgrest.from("hf_guided_runs").update(
                        CompletedPatch(completed_at = if (nowComplete) nowIso else null),
                    ) {
                        select()
                        filter { eq("id", run.id) }
                    }.decodeList<RunIdRow>()
                }
            }
            // Only reached after the RPC succeeds, so listeners aren't told about failed saves.
            hfAnnounce("guided_run_changed")
            set to null
        } catch (e: Throwable) {
            null to (rpcMessage(e) ?: t("That step didn't save. Try again."))
        }
    }

    /**
     * Close out the walkthrough. Returns an error string, or null on success.
     */
    suspend fun abandon(run: HFGuidedRun): String? {
        return try {
            client.postgrest.rpc(
                "hf_guided_run_abandon",
                buildJsonObject { put("p_run_id", run.id) },
            )
            hfAnnounce("guided_run_changed")
            null
        } catch (e: Throwable) {
            rpcMessage(e) ?: t("That walkthrough wasn't closed out. Refresh and try again.")
        }
    }
}
