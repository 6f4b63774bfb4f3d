package com.tellato.desktop.data.cloud

import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.Serializable

/**
 * Drafts a grounded walkthrough for a work log through [ProcedureGuide] and
 * saves it as a row in `hf_guided_runs`.
 *
 * When no steps come back, nothing is saved and the reason is returned
 * instead; there is no fallback to an ungrounded draft.
 */
object GuidedRunStarter {

    /**
     * Starts a walkthrough for [workLogId] on [planeId]; [title] is used when
     * the answer carries no task title of its own. Returns the new run's ID
     * and null, or null and a reason to show in its place.
     */
    suspend fun start(
        orgId: String,
        workLogId: String,
        planeId: String?,
        title: String,
        actorId: String?,
        actorName: String?,
    ): Pair<String?, String?> {
        val answer = ProcedureGuide.ask(workLogId, planeId)

        // A reported error ends the start before any steps are read, so no row is written.
        answer.error?.let { return null to it }

        val steps = answer.steps.orEmpty()
        val removed = buildList {
            (answer.uncited_steps_removed ?: 0).takeIf { it > 0 }
                ?.let { add("$it cited no page at all") }
            (answer.unresolved_citations_removed ?: 0).takeIf { it > 0 }
                ?.let { add("$it cited a page that isn't in your manuals") }
            (answer.ungrounded_spec_steps_removed ?: 0).takeIf { it > 0 }?.let {
                // Only the first four stripped figures are listed, e.g. six figures show four;
                // with none listed the wording falls back to the generic sentence.
                val stripped = answer.stripped_specs.orEmpty().take(4).joinToString(", ")
                add(
                    if (stripped.isEmpty()) "$it stated a figure your manuals don't contain"
                    else "$it stated figures your manuals don't contain ($stripped)"
                )
            }
        }
        // Stays null when nothing was removed, so listOfNotNull leaves it out of the saved gaps.
        val removedNote = removed.takeIf { it.isNotEmpty() }
            ?.let { "Steps removed before you saw them: ${it.joinToString("; ")}." }

        if (steps.isEmpty()) {
            // Order matters: an empty library wins over the removal note, and the note wins over
            // the answer's own gaps, so only one reason is ever shown.
            return null to when {
                answer.empty_library == true ->
                    "That manual isn't in your library yet, so there's nothing to walk through. Import the AMM for this aircraft and try again."
                // A draft existed but every step was removed; name what was removed.
                removedNote != null ->
                    "A walkthrough was drafted for this task but nothing survived the manual check, so there is nothing to show. $removedNote"
                // Blank or whitespace-only gap entries are dropped before the rest are joined with
                // spaces.
                !answer.gaps.isNullOrEmpty() ->
                    answer.gaps
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .joinToString(" ")
                else ->
                    "Your manuals don't have enough on this task to build a walkthrough."
            }
        }

        // Any thrown failure becomes the reason, cut to 240 characters, instead of propagating.
        return runCatching {
            val row = SupabaseClientProvider.client.postgrest
                .from("hf_guided_runs")
                .insert(
                    RunInsert(
                        org_id = orgId,
                        work_log_id = workLogId,
                        plane_id = planeId,
                        task_title = answer.task_title ?: title,
                        steps = steps,
                        tools = answer.tools.orEmpty(),
                        cautions = answer.cautions.orEmpty(),
                        gaps = answer.gaps.orEmpty() + listOfNotNull(removedNote),
                        estimate_minutes = answer.estimate_minutes,
                        estimate_sample_size = answer.estimate_sample_size,
                        grounded_on = answer.grounded_on.orEmpty(),
                        started_by_user_id = actorId,
                        started_by_name = actorName,
                    )
                ) { select() }
                .decodeList<StartedRow>()
                .firstOrNull()

            val id = row?.id
            // An insert that returns no row counts as a failed save.
            if (id == null) null to "The walkthrough didn't save. Try again." else id to null
        }.getOrElse { err -> null to (err.message?.take(240) ?: "Unknown error") }
    }

    /**
     * Property names are snake_case because they are serialized as the column names.
     */
    @Serializable
    private data class RunInsert(
        val org_id: String,
        val work_log_id: String,
        val plane_id: String? = null,
        val task_title: String,
        val steps: List<HFProcedureStep>,
        val tools: List<String>,
        val cautions: List<String>,
        val gaps: List<String>,
        val estimate_minutes: Int? = null,
        val estimate_sample_size: Int? = null,
        val grounded_on: List<HFGroundedSection>,
        val started_by_user_id: String? = null,
        val started_by_name: String? = null,
    )

    @Serializable
    private data class StartedRow(val id: String)
}
