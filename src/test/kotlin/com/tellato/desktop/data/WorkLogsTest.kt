/*
 * Drives work-log, checklist, walkthrough and task flows through SharedStore, GuidedRunStarter and
 * GuidedRunCloud, then reads the rows back with sql to see what reached the database. Before each
 * test, signedInWithAManual seeds one aircraft with a manual and a reference and one with none,
 * signs in, waits for the first load and pulls a snapshot; signOut runs after each. Work logs go
 * straight into the table through workLog, and writes that may land later are read through until,
 * which polls a query for the expected text.
 */
package com.tellato.desktop.data

import com.tellato.data.ManualSearchHit
import com.tellato.desktop.data.AuthManagerTest.Companion.sql
import com.tellato.desktop.data.cloud.GuidedRunCloud
import com.tellato.desktop.data.cloud.GuidedRunStarter
import com.tellato.desktop.ui.worklogs.WorkLogDraftEntry
import com.tellato.desktop.ui.worklogs.saveNewWorkLogs
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Work logs, their checklist and walkthrough, and tasks, against the backend stand-in (stubs/supabase). */
class WorkLogsTest {
    private val org = AuthManagerTest.SEED_ORG

    /**
     * Polls query up to 50 times, 200 ms apart (about 10 seconds), returning as soon as it yields
     * expected; on timeout it returns the last result, so the caller's assertEquals shows the
     * value actually stored. A row that matches on the third poll, for example, returns after
     * about 400 ms.
     */
    private suspend fun until(expected: String?, query: () -> String?): String? {
        repeat(50) { if (query() == expected) return expected; delay(200) }
        return query()
    }

    /**
     * Each call gets a random id, so no two tests share a work log; the tail number is fixed to
     * 'N11WL' whatever planeId is.
     */
    private fun workLog(planeId: String, title: String): String = UUID.randomUUID().toString().also {
        sql("insert into hf_work_logs (id, org_id, plane_id, plane_tail_number, title) values (?, ?, ?, 'N11WL', ?)", it, org, planeId, title)
    }

    @BeforeTest
    fun signedInWithAManual() = runBlocking {
        // This setup runs before every test with fixed ids, so on conflict do nothing lets the
        // later runs reuse the rows instead of failing.
        sql("insert into hf_aircraft (id, org_id, tail_number) values ('t11-plane', ?, 'N11WL'), ('t11-bare', ?, 'N11NO') on conflict do nothing", org, org)
        sql("insert into hf_manuals (id, org_id, plane_id, title) values ('t11-amm', ?, 't11-plane', 'C172 AMM') on conflict do nothing", org)
        // The body text's two numbered lines and its CAUTION line, with page_start 214, are what
        // the walkthrough test expects back as two steps on page 214 and one caution.
        sql(
            """insert into hf_manual_references (id, org_id, manual_id, plane_id, reference_code, title, body_text, page_start, source_manual_name)
               values ('t11-ref', ?, 't11-amm', 't11-plane', '32-10-01', 'Brake Assembly', ?, 214, 'C172 AMM') on conflict do nothing""",
            org, "1. Remove the brake line.\n2. Install the new assembly.\nCAUTION: Bleed the brakes.",
        )
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        // Waits up to 100 × 100 ms for the first load; the loop does not fail if it never comes,
        // it only stops waiting.
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
        // Pulls again so the rows inserted above are in SharedStore's state, where the tests look
        // up t11-plane.
        SharedStore.pullSnapshot(org)
    }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun statusAssigneeAndPinReachTheTable() = runBlocking {
        val id = workLog("t11-plane", "Check the flap rollers")
        SharedStore.pullSnapshot(org)
        val sam = SharedStore.state.value.users.first { it.displayName == "Sam Rivera" }
        SharedStore.updateWorkLogStatus(id, "done")
        SharedStore.updateWorkLogAssignee(id, sam)
        SharedStore.setWorkLogPinned(id, true)
        // The three writes are checked as one string; pin_note is not null renders as true once
        // the pin is set.
        assertEquals("done Sam Rivera true", until("done Sam Rivera true") {
            sql("select status || ' ' || assigned_user_name || ' ' || (pin_note is not null) from hf_work_logs where id = ?", id)
        })
    }

    @Test
    fun aNewWorkLogIsStoredWithItsRows() = runBlocking {
        val plane = SharedStore.state.value.planes.first { it.id == "t11-plane" }
        // A null result means the save went through; only the first draft carries details.
        assertNull(saveNewWorkLogs(plane, listOf(WorkLogDraftEntry("Replace the nose strut seal", details = "Leaking"), WorkLogDraftEntry("Lube the hinges"))))
        // The creator name is the signed-in admin's display name and the tail is copied from the
        // plane.
        assertEquals("Alex Morgan N11WL Leaking", sql("select created_by_user_name || ' ' || plane_tail_number || ' ' || details from hf_work_logs where title = 'Replace the nose strut seal'"))
        assertTrue(SharedStore.state.value.workLogs.any { it.title == "Lube the hinges" && it.planeId == "t11-plane" })
    }

    @Test
    fun organizeAddsAMatchOnceAndTheTickAndLinkPersist() = runBlocking {
        val id = workLog("t11-plane", "Replace brake assembly 32-10-01")
        // organizeWorkLog returns how many checklist items it added: the title's 32-10-01 matches
        // t11-ref once, and a second run adds nothing because the item is already there.
        assertEquals(1, SharedStore.organizeWorkLog(id))
        assertEquals(0, SharedStore.organizeWorkLog(id))
        val item = SharedStore.cloud.fetchWorkLogChecklist(id).single()
        assertEquals("t11-ref" to 214, item.referenceId to item.pageStart)
        SharedStore.setWorkLogChecklistItem(id, item.referenceId, true)
        assertEquals("true", sql("select is_done::text from hf_work_log_checklist where work_log_id = ?", id))
        SharedStore.linkWorkLogToReference(id, ManualSearchHit(item.referenceId, item.referenceCode, pageStart = 214))
        assertEquals("t11-ref 214 32-10-01", sql("select reference_id || ' ' || manual_page_start || ' ' || reference_code from hf_work_logs where id = ?", id))
    }

    @Test
    fun aWalkthroughCitesTheManualCompletesAndIsGoneOnceAbandoned() = runBlocking {
        val bare = workLog("t11-bare", "Replace brake assembly 32-10-01")
        val (none, why) = GuidedRunStarter.start(org, bare, "t11-bare", "Brakes", null, "Alex Morgan")
        assertNull(none)
        assertTrue(why!!.startsWith("That manual isn't in your library yet"))
        assertEquals("0", sql("select count(*) from hf_guided_runs where work_log_id = ?", bare))

        val id = workLog("t11-plane", "Replace brake assembly 32-10-01")
        // start returns the run id first and an error message second; here the id must be present.
        val runId = GuidedRunStarter.start(org, id, "t11-plane", "Brakes", null, "Alex Morgan").first!!
        var run = GuidedRunCloud.openRunFor(org, id)!!
        assertEquals(listOf("Remove the brake line." to 214, "Install the new assembly." to 214), run.steps.map { it.what to it.page })
        assertEquals(listOf("CAUTION: Bleed the brakes."), run.cautions)
        // The run is read back after each step, so the final run's isComplete reflects every step
        // written.
        for (i in run.steps.indices) {
            assertNull(GuidedRunCloud.setStepDone(run, i, true, "2026-03-10T12:00:00Z").second)
            run = GuidedRunCloud.openRunFor(org, id)!!
        }
        assertTrue(run.isComplete)
        assertNull(GuidedRunCloud.abandon(run))
        assertTrue(GuidedRunCloud.fetch(org).none { it.id == runId })
    }

    @Test
    fun tasksAreCreatedMovedAndReassigned() = runBlocking {
        val users = SharedStore.state.value.users.associateBy { it.displayName }
        SharedStore.createTask("Torque wheel nuts", "", SharedStore.state.value.planes.first { it.id == "t11-plane" }, users["Sam Rivera"])
        // createTask's result is not used, so the id is found by title in state.
        val id = SharedStore.state.value.tasks.first { it.title == "Torque wheel nuts" }.id
        assertEquals("Sam Rivera N11WL", until("Sam Rivera N11WL") { sql("select assignee_name || ' ' || plane_tail_number from hf_tasks where id = ?", id) })
        SharedStore.updateTaskStatus(id, "inProgress")
        assertEquals("inProgress", until("inProgress") { sql("select status from hf_tasks where id = ?", id) })
        SharedStore.reassignTask(id, users["Jordan Lee"])
        assertEquals("Jordan Lee", until("Jordan Lee") { sql("select assignee_name from hf_tasks where id = ?", id) })
    }
}
