package com.tellato.desktop.data.cloud

import com.tellato.core.model.accountId
import com.tellato.data.HFTouchedRow
import com.tellato.data.HFWriteRefused
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.util.UUID

object DueListImporter {

    // ── SAVE ─────────────────────────────────────────────────────────────────

    /**
     * Saves parsed items into the Due List: applies the updates, inserts and
     * retirements worked out by [plan], links the rows to manual pages, emits an
     * org event and reports a summary through [onProgress].
     */
    suspend fun save(
        orgId: String,
        planeId: String,
        sourceName: String,
        parsed: ParsedImport,
        onProgress: (ImportProgress) -> Unit,
    ): Outcome {
        val client = SupabaseClientProvider.client

        val planned = parsed.dueItems.map { toDraft(it, parsed.unitTimes, sourceName) }
        val drafts = planned.filterIsInstance<Mapped.Ok>().map { it.draft }
        // Rejected items never reach plan(); they are only reported in the summary and the
        // Outcome.
        val rejected = planned.filterIsInstance<Mapped.Rejected>()

        // Only active rows for this org and plane are compared, so inactive rows are never updated
        // or retired again.
        val existing = client.from("hf_maintenance_items").select {
            filter {
                eq("org_id", orgId)
                eq("plane_id", planeId)
                eq("is_active", true)
            }
        }.decodeList<ExistingRow>()

        val plan = plan(existing, drafts, sourceName)
        // Retirements are left out of the total, so progress counts only updates and inserts, and
        // the retire loop never ticks.
        val total = plan.inserts.size + plan.updates.size
        val me = SharedStore.state.value.currentUser
        var done = 0

        fun tick() {
            done += 1
            onProgress(ImportProgress("saving", done, total, "Saving due items… $done of $total"))
        }

        // Every write must come back non-empty; an empty result means the row was not written.
        for ((id, patch) in plan.updates) {
            // Progress is reported before each write, so the count includes the row being
            // attempted.
            tick()
            val touched = client.from("hf_maintenance_items").update(patch) {
                select(Columns.list("id"))
                filter { eq("id", id) }
            }.decodeList<HFTouchedRow>()
            // A throw stops the remaining writes; this function does not undo rows already written
            // before it.
            if (touched.isEmpty()) throw HFWriteRefused("due item")
        }

        for (d in plan.inserts) {
            tick()
            val body = insertBody(orgId, planeId, d, me?.accountId, me?.displayName)
            val touched = client.from("hf_maintenance_items").insert(body) {
                select(Columns.list("id"))
            }.decodeList<HFTouchedRow>()
            if (touched.isEmpty()) throw HFWriteRefused("due item")
        }

        // Deactivate the rows that plan() found are no longer on the list.
        for (id in plan.retire) {
            val touched = client.from("hf_maintenance_items").update(RetireRow(false)) {
                select(Columns.list("id"))
                filter { eq("id", id) }
            }.decodeList<HFTouchedRow>()
            if (touched.isEmpty()) throw HFWriteRefused("due item")
        }

        // Link the saved due items to their manual pages; a failure is reported in the summary.
        onProgress(ImportProgress("linking", 0, 1, t("Linking due items to manual pages…")))
        // A linking failure is captured here rather than thrown, so the saved rows stay saved and
        // the error appears in the summary.
        val linked = runCatching { DueItemLinks.link(planeId) }

        // Publish an org event; a failure here is ignored.
        runCatching {
            val service = HFCloudSyncService()
            service.emitOrgEvent(
                orgId,
                "desktop-${UUID.randomUUID().toString().take(8)}"
            )
        }

        // Category counts and the overdue count come from the disambiguated drafts, so they cover
        // unchanged items too, not just the rows written.
        val finalDrafts = disambiguate(drafts)
        val byCategory = finalDrafts.groupingBy { it.category }.eachCount()

        val overdueOnList = finalDrafts.count { it.overdueOnList }
        val addedLine = buildString {
            append(t("What's Due: %1\$s added, %2\$s updated", plan.inserts.size, plan.updates.size))
            if (plan.unchanged > 0) append(" · ${t("%s unchanged", plan.unchanged)}")
            if (plan.retire.isNotEmpty()) append(" · ${t("%s no longer on the list (retired)", plan.retire.size)}")
            if (overdueOnList > 0) append(" · ${t("%s overdue on the list", overdueOnList)}")
            linked.getOrNull()?.let {
                append(" · ${t("%1\$s of %2\$s linked to manual pages", it.linked, it.items)}")
            }
            linked.exceptionOrNull()?.let { e ->
                append(
                    " · ⚠ " + t("Manual links weren't made: %s",
                        SharedStore.humanize(e, t("the server refused"))),
                )
            }
            // Rejected rows were not saved; name the first few of them.
            if (rejected.isNotEmpty()) {
                append(" · ⚠ ")
                append(t("%s not added — the list gives them no interval or due date:", rejected.size))
                append(" ")
                // At most six rejected rows are named; with more, "; …" follows.
                append(rejected.take(6).joinToString("; ") { rejectedLabel(it) })
                if (rejected.size > 6) append("; …")
            }
        }
        onProgress(ImportProgress("done", 1, 1, addedLine))

        // The last field is null when linking failed.
        return Outcome(plan.inserts.size, plan.updates.size, plan.retire.size,
                       rejected, overdueOnList, addedLine,
                       plan.unchanged, byCategory, linked.getOrNull())
    }

    /** Label for a rejected list row in the summary message. */
    private fun rejectedLabel(it: Mapped.Rejected): String {
        // The section code is preferred, and the name is used when the code is blank.
        val name = "“${it.sectionCode.ifBlank { it.name }}”"
        val what = when (it.reason) {
            HFDueListRejection.NO_INSTRUCTION ->
                t(DueItemHelp.research.noInstruction, name)
            HFDueListRejection.UNPUBLISHED_INSTRUCTION ->
                t(DueItemHelp.research.unpublishedInstruction, name)
        }
        val nav = if (DueItemHelp.isCardFactory(it.person)) {
            DueItemHelp.cardFactory.notThisItemNav
        } else {
            DueItemHelp.independent.notThisItemNav
        }
        return what + ' ' + t(nav)
    }
}
