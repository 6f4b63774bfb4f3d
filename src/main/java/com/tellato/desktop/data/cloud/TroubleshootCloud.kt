package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Guided troubleshooter persistence: start a run from the troubleshoot
// function's answer; fetch the org's runs; find a squawk's
// latest run; save a single cause's outcome through its RPC
// (hf_troubleshoot_set_outcome); record an answer through its RPC
// (hf_troubleshoot_set_answer); reopen a run (hf_troubleshoot_reopen); close
// a run by stamping closed_at + closed_reason with a plain table update.
//
// Every successful write announces "troubleshoot_changed"; a failed write
// returns a plain-language reason instead of throwing.
object TroubleshootCloud {

    private fun client() = SupabaseClientProvider.client

    // Tolerates fields the RPC results carry beyond the local models.
    private val lenientJson = Json { ignoreUnknownKeys = true }

    /** The update body that stamps the close. */
    @Serializable
    private data class ClosePatch(val closed_at: String, val closed_reason: String)

    /** The columns a new run is saved with. */
    @Serializable
    private data class RunInsert(
        val org_id: String,
        val plane_id: String?,
        val squawk_id: String,
        val symptom: String,
        val manual_symptom: String?,
        val causes: List<HFTroubleCause>,
        val cautions: List<String>,
        val gaps: List<String>,
        val grounded_on: List<HFGroundedSection>,
        val mode: String?,
        val procedure: HFTroubleProcedure?,
        val started_by_name: String?,
    )

    /**
     * Asks the troubleshoot function about [symptom] on the plane, from its manuals, and saves the
     * answer as a run of the squawk. An answer with no causes and no procedure saves nothing: its
     * reason comes back instead, with the pages the manuals would need.
     */
    suspend fun start(orgId: String, planeId: String?, squawkId: String, symptom: String, actorName: String?): HFTroubleStart {
        val answer = try {
            lenientJson.decodeFromString<HFTroubleAnswer>(
                client().functions.invoke("troubleshoot", buildJsonObject {
                    put("plane_id", JsonPrimitive(planeId)); put("squawk_id", JsonPrimitive(squawkId))
                    put("symptom", JsonPrimitive(symptom)); put("language", JsonPrimitive(appLanguageTag()))
                }).bodyAsText()
            )
        } catch (e: Throwable) {
            return HFTroubleStart(null, manualAiThrown(e, t("The manual assistant couldn't answer. Try again in a minute.")))
        }
        val pages = answer.gap_pages.orEmpty()
        answer.error?.let { return HFTroubleStart(null, it, pages) }
        val causes = answer.causes.orEmpty()
        val procedure = answer.procedure?.takeIf { answer.mode == "procedure" && it.steps.isNotEmpty() }
        if (answer.answerable == false || (causes.isEmpty() && procedure == null)) {
            val why = answer.gaps.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
            return HFTroubleStart(null, why.ifEmpty { t("Your manuals don't have enough on this symptom to troubleshoot it.") }, pages)
        }
        return try {
            val id = client().postgrest.from("hf_troubleshoot_runs").insert(
                RunInsert(
                    orgId, planeId, squawkId, answer.symptom ?: symptom, answer.symptom_as_manual_states_it, causes,
                    answer.cautions.orEmpty(), answer.gaps.orEmpty(), answer.grounded_on.orEmpty(),
                    answer.mode, procedure, actorName,
                )
            ) { select() }.decodeList<RunIdRow>().firstOrNull()?.id
            if (id != null) hfAnnounce("troubleshoot_changed")
            HFTroubleStart(id, if (id == null) t("That didn't save. Try again.") else null, pages)
        } catch (e: Throwable) {
            HFTroubleStart(null, rpcMessage(e) ?: t("That didn't save. Try again."), pages)
        }
    }

    /** The org's troubleshoot runs. */
    suspend fun fetch(orgId: String): List<HFTroubleshootRun> {
        /**
         * Includes closed runs; callers filter those themselves.
         */
        val rows = client().postgrest.from("hf_troubleshoot_runs")
            .select { filter { eq("org_id", orgId) } }
            .decodeList<TroubleRow>()
        return rows.map { it.toModel() }
    }

    // A squawk may have several runs — take the latest by start time.
    suspend fun latestForSquawk(orgId: String, squawkId: String): HFTroubleshootRun? =
        fetch(orgId)
            .filter { it.squawkId == squawkId }
            .maxByOrNull { it.startedAt.orEmpty() }

    /** One run by id, scoped to the org; null when no row matches. */
    suspend fun fetchOne(orgId: String, runId: String): HFTroubleshootRun? =
        client().postgrest.from("hf_troubleshoot_runs")
            .select { filter { eq("org_id", orgId); eq("id", runId) } }
            .decodeList<TroubleRow>()
            .firstOrNull()?.toModel()

    /**
     * Record one cause's outcome through its RPC. Returns the merged cause
     * list the RPC wrote (null when the write didn't stick) plus a
     * plain-language failure reason (null on success).
     */
    suspend fun setOutcome(
        run: HFTroubleshootRun,
        causeIndex: Int,
        outcome: HFCauseOutcome,
        note: String?,
    ): Pair<List<HFTroubleCause>?, String?> = try {
        val merged = client().postgrest.rpc(
            "hf_troubleshoot_set_outcome",
            buildJsonObject {
                put("p_run_id", JsonPrimitive(run.id))
                put("p_cause_index", JsonPrimitive(causeIndex))
                put("p_outcome", JsonPrimitive(outcome.raw))
                // A blank note is sent as JSON null rather than an empty string; for example, "  "
                // becomes null and " ok " becomes "ok".
                put("p_note", JsonPrimitive(note?.trim()?.takeIf { it.isNotEmpty() }))
            },
        ).decodeAs<JsonElement>()
        // The announcement comes before decoding, so listeners still hear of the write if the
        // returned list fails to decode and a reason is returned instead.
        hfAnnounce("troubleshoot_changed")
        lenientJson.decodeFromJsonElement(ListSerializer(HFTroubleCause.serializer()), merged) to null
    } catch (e: Throwable) {
        null to (rpcMessage(e) ?: t("That didn't save. Try again."))
    }

    /**
     * Record an answer through its RPC. Returns the merged answers map the
     * RPC wrote (null when the write didn't stick) plus a plain-language
     * failure reason (null on success).
     */
    suspend fun setAnswer(
        run: HFTroubleshootRun,
        stepId: String,
        answer: String?,
    ): Pair<Map<String, HFStepAnswer>?, String?> = try {
        val merged = client().postgrest.rpc(
            "hf_troubleshoot_set_answer",
            buildJsonObject {
                put("p_run_id", JsonPrimitive(run.id))
                put("p_step_id", JsonPrimitive(stepId))
                // A null answer is sent as JSON null.
                put("p_answer", JsonPrimitive(answer))
            },
        ).decodeAs<JsonElement>()
        hfAnnounce("troubleshoot_changed")
        // A JSON null from the RPC is treated as an empty answers map, so it decodes to emptyMap()
        // instead of failing.
        lenientJson.decodeFromJsonElement(
            MapSerializer(String.serializer(), HFStepAnswer.serializer()),
            if (merged is JsonNull) JsonObject(emptyMap()) else merged,
        ) to null
    } catch (e: Throwable) {
        null to (rpcMessage(e) ?: t("That didn't save. Try again."))
    }

    /**
     * Reopen a closed run through its RPC. Returns null on success, or the
     * plain-language reason when it didn't stick.
     */
    suspend fun reopen(run: HFTroubleshootRun): String? = try {
        client().postgrest.rpc("hf_troubleshoot_reopen", buildJsonObject {
            put("p_run_id", JsonPrimitive(run.id))
        })
        hfAnnounce("troubleshoot_changed")
        null
    } catch (e: Throwable) {
        rpcMessage(e) ?: t("That didn't save. Try again.")
    }

    /**
     * Close a run (plain-language reason). Stamps closed_at + closed_reason,
     * then announces the change. Null on success, or the plain-language
     * reason when it didn't stick.
     */
    suspend fun close(run: HFTroubleshootRun, reason: String, nowIso: String): String? =
        if (reason.trim().isEmpty()) t("Say why you're stopping.") else try {
            // The reason is trimmed here too, and blank reasons never reach the network.
            val touched = client().postgrest.from("hf_troubleshoot_runs")
                .update(ClosePatch(closed_at = nowIso, closed_reason = reason.trim())) {
                    // Asks for the updated rows back; without it the decoded list would be empty
                    // and every close would look like a missing record.
                    select()
                    filter { eq("id", run.id) }
                }
                .decodeList<RunIdRow>()
            // An update that matches no row succeeds with nothing returned, so an empty list means
            // the run is no longer on file, not a successful close.
            if (touched.isEmpty()) {
                t("That didn't save — the record is no longer on file.")
            } else {
                hfAnnounce("troubleshoot_changed")
                null
            }
        } catch (e: Throwable) {
            rpcMessage(e) ?: t("That didn't save. Try again.")
        }
}
