/*
 * Turns text PDFs built by ManualsTest.pdf into imports and checks the stored rows with sql: due
 * lists become maintenance items, work cards become work logs with checklists and manual links,
 * and What's Due signs items off. Each test inserts its own aircraft through plane, so its items
 * start from none, and builds its file from the shared line fixtures. BulkMatcher is checked on
 * file names alone; sign-in as the lead account runs before each test and sign-out after.
 */
package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.EquipmentTest.Companion.sql
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.ManualsTest.Companion.pdf
import com.tellato.desktop.data.model.HFMaintenanceDue
import com.tellato.desktop.data.signOffDueItem
import com.tellato.desktop.ui.controlcenter.BulkMatcher
import com.tellato.desktop.ui.controlcenter.MatchConfidence
import com.tellato.desktop.ui.maintenance.DueKindFilter
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Bulk matching, due lists into What's Due, work cards into work logs, and What's Due's sign-off, against the stand-in. */
class DueListsTest {
    private val org = AuthManagerTest.SEED_ORG

    /**
     * Inserts an aircraft, takes its generated id and pulls a snapshot so SharedStore's state
     * holds the plane before any import or sign-off.
     */
    private suspend fun plane(tail: String): String =
        sql("insert into hf_aircraft (org_id, tail_number) values (?, ?) returning id", org, tail).single()!!.also { SharedStore.pullSnapshot(org) }

    /**
     * The header carries the tail plus airframe hours 1,520.4 and 2,100 landings with an as-of
     * date; these come back as the times offer.
     */
    private val header = arrayOf("DUE LIST N5760", "A/F 1,520.4 HRS 2,100 LDG AS OF 2026-05-01")
    /**
     * Interval 100 HRS, last done 1,450.0, due 1,550.0: stored with interval 100, last done 1450,
     * kind ad and an 'AD <number> — ' title prefix.
     */
    private val ad = "2020-18-05 Oil filter adapter inspection 100 HRS 1,450.0 HRS 1,550.0 HRS"
    private val hundred = "05-20-00 100 hour inspection 100 HRS 4,080.0 HRS 4,180.0 HRS"
    /**
     * A calendar item: it is stored with its last-done date and, as the sign-off test shows, with
     * kind inspection_package.
     */
    private val annual = "05-10-00 Annual inspection 12 MOS 2025-04-15 2026-04-15"
    /**
     * Both seat lines share code and title and differ only by part number and dates; both are
     * kept, as two items.
     */
    private val seats = arrayOf("25-10-00 Seat rail inspection P/N 1234 24 MOS 2025-01-10 2027-01-10",
        "25-10-00 Seat rail inspection P/N 5678 24 MOS 2025-02-10 2027-02-10")
    /**
     * This line is not stored as an item; the import names it in saveMessage instead.
     */
    private val overhaul = "72-00-00 Engine overhaul ENG1 2,000 HRS 0 HRS 2,000 HRS"

    /**
     * Lists 'title:value' for the plane's active items in text order, with '-' for a null column,
     * so retired items drop out.
     */
    private fun items(planeId: String, column: String) =
        sql("select title || ':' || coalesce($column, '-') from hf_maintenance_items where plane_id = ? and is_active order by 1", planeId)

    @BeforeTest
    fun signIn() = runBlocking {
        AuthManager.signIn("lead@hangar.test", "hangarflow")
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
    }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun bulkFilesMatchByTailThenMakeAndModelAndN12IsNotN123() {
        val planes = listOf(HFPlane("a", tailNumber = "N12"), HFPlane("b", tailNumber = "N123"), HFPlane("c", tailNumber = "N77", model = "Bonanza A36"))
        // The path does not exist, so the match here comes from the file name.
        fun match(name: String) = BulkMatcher.analyze(File("/no/such/$name"), planes).let { it.planeTail to it.confidence }
        // N12 must not win on a name holding N123, and a plane found only by make and model rates
        // MEDIUM.
        assertEquals("N123" to MatchConfidence.HIGH, match("N123 due list.pdf"))
        assertEquals("N12" to MatchConfidence.HIGH, match("N12 work order.pdf"))
        assertEquals("N77" to MatchConfidence.MEDIUM, match("Bonanza A36 IPC.pdf"))
        assertEquals(null to MatchConfidence.UNMATCHED, match("cover letter.pdf"))
    }

    @Test
    fun aDueListStoresItsItemsRetiresDroppedOnesAndOffersItsTimes() = runBlocking {
        val planeId = plane("N5761")
        val file = pdf(listOf(*header, ad, hundred, annual, *seats, overhaul).joinToString("\n"))
        val first = DocumentImport.importFile(file, org, planeId, "N5761") {}
        assertEquals(ParsedImport.Kind.DUE_LIST, first.kind)
        // Six item lines yield five items; the overhaul line is the one left out.
        assertEquals(5, first.count)
        assertTrue("Engine overhaul" in first.saveMessage, first.saveMessage)
        assertEquals(listOf("100 hour inspection:-", "AD 2020-18-05 — Oil filter adapter inspection:-", "Annual inspection:2025-04-15",
            "Seat rail inspection:2025-01-10", "Seat rail inspection:2025-02-10"), items(planeId, "last_done_on::text"))
        // The due at 4,180 puts the last done at 4,080, though the title names "100 hour" itself.
        assertEquals(listOf("100:1450:ad", "100:4080:inspection_package"), sql("select interval_hours::int || ':' || last_done_hours::int || ':' || kind " +
            "from hf_maintenance_items where plane_id = ? and interval_hours is not null order by 1", planeId))

        val offer = assertNotNull(first.timesOffer)
        val parsed = WorkLogImporter.parseDocument(file) {}
        // A plane whose times are already dated after the list's as-of date gets no offer.
        assertNull(DueListPlaneTimes.offer(HFPlane(planeId, tailNumber = "N5761", timesAsOf = "2026-06-01"), parsed.unitTimes))
        DocumentImport.applyTimesOffer(offer)
        // Applying the offer writes the header's hours, landings and as-of date to the aircraft.
        assertEquals(listOf("1520.4:2100:2026-05-01"), sql("select current_hours || ':' || current_cycles || ':' || times_as_of from hf_aircraft where id = ?", planeId))

        val again = DocumentImport.importFile(file, org, planeId, "N5761") {}
        assertEquals(0, again.count)
        // The rewritten list lacks the AD, 100-hour and overhaul lines; after its import only
        // three items are still active, so the dropped ones are retired.
        pdf(listOf(*header, annual, *seats).joinToString("\n")).copyTo(file, overwrite = true)
        DocumentImport.importFile(file, org, planeId, "N5761") {}
        assertEquals(3, items(planeId, "kind").size)
    }

    @Test
    fun aWorkCardBecomesWorkLogsWithItsChecklistAndManualLinksOnce() = runBlocking {
        val planeId = plane("N5762")
        // A manual with a 32-10-01 reference on page 7 gives the card's brake lines something to
        // link to.
        val manual = sql("insert into hf_manuals (org_id, plane_id, plane_tail_number, title) values (?, ?, 'N5762', 'AMM') returning id", org, planeId).single()
        sql("insert into hf_manual_references (org_id, manual_id, plane_tail_number, reference_code, title, body_text, page_start) " +
            "values (?, ?, 'N5762', '32-10-01', 'Brake assembly', 'Remove the brake assembly', 7) returning id", org, manual)
        // The 100 HOUR INSPECTION group's two 05-10 lines become one work log with two checklist
        // rows; each line under ADDITIONAL WORK, the loosely written '32 10/1' included, becomes
        // its own work log.
        val card = pdf(listOf("WORK ORDER N5762", "100 HOUR INSPECTION", "05-10-01 Remove engine cowling and inspect",
            "05-10-02 Check tire pressure and wear", "ADDITIONAL WORK", "32-10-01 Replace brake assembly left main", "32 10/1 Bleed the brake lines").joinToString("\n"))
        val first = DocumentImport.importFile(card, org, planeId, "N5762") {}
        assertEquals(ParsedImport.Kind.WORK_LOGS to 3, first.kind to first.count)
        // Only the two ATA 32 work logs name the brake reference in their details; '32 10/1' is
        // stored as 'ATA 32-10/1' and still links.
        assertEquals(listOf("05-100:false", "ATA 32-10-01:true", "ATA 32-10/1:true"),
            sql("select reference_code || ':' || (details like '%Manual: Brake assembly%') from hf_work_logs where plane_id = ? order by 1", planeId))
        val checklist = "select r.reference_code from hf_work_log_checklist c join hf_manual_references r on r.id = c.reference_id " +
            "join hf_work_logs w on w.id = c.work_log_id where w.plane_id = ? and w.reference_code = '05-100' order by 1"
        assertEquals(listOf("05-10-01", "05-10-02"), sql(checklist, planeId))

        // A second import of the card adds nothing: the count stays 3 and the checklist gains no
        // duplicate rows.
        assertEquals(0, DocumentImport.importFile(card, org, planeId, "N5762") {}.count)
        assertEquals(listOf("3"), sql("select count(*) from hf_work_logs where plane_id = ?", planeId))
        assertEquals(listOf("05-10-01", "05-10-02"), sql(checklist, planeId))

        val letter = pdf("Dear customer,\nThank you for choosing our shop for your annual.\nKind regards, the front office")
        // A document with no codes is refused with IllegalStateException and writes no work logs.
        assertFailsWith<IllegalStateException> { DocumentImport.importFile(letter, org, planeId, "N5762") {} }
        assertEquals(listOf("3"), sql("select count(*) from hf_work_logs where plane_id = ?", planeId))
    }

    @Test
    fun signOffStartsTheClockAgainAndAReimportNeverMovesItBack() = runBlocking {
        val planeId = plane("N5763")
        val file = pdf(listOf(*header, ad, annual).joinToString("\n"))
        DocumentImport.importFile(file, org, planeId, "N5763") {}
        // refresh loads the imported items into state, which the kind filters and the sign-off
        // read.
        SharedStore.refresh()
        val kinds = SharedStore.state.value.maintenanceItems.filter { it.planeId == planeId }
        assertEquals(listOf("ad"), kinds.filter { DueKindFilter.AD.matches(it.kind) }.map { it.kind })
        assertEquals(listOf("inspection_package"), kinds.filter { DueKindFilter.INSPECTION.matches(it.kind) }.map { it.kind })

        val today = LocalDate.now()
        val item = kinds.single { it.kind == "inspection_package" }
        val before = HFMaintenanceDue.of(item, "N5763", null, null, today)
        // HFMaintenanceDue.of judges against today, so the annual's past due date makes it
        // overdue.
        assertTrue(before.isOverdue)
        assertEquals(SharedStore.CreateResult.Success, SharedStore.signOffDueItem(before))
        val after = SharedStore.state.value.maintenanceItems.single { it.id == item.id }
        assertEquals(today.toString(), after.lastDoneOn)
        // The 12-month interval now runs from today: daysRemaining is 365, or 366 when the span
        // crosses a leap day.
        assertEquals(ChronoUnit.DAYS.between(today, today.plusMonths(12)), HFMaintenanceDue.of(after, "N5763", null, null, today).daysRemaining)

        DocumentImport.importFile(file, org, planeId, "N5763") {}
        // Re-importing the list with its older last-done date leaves the sign-off date in place.
        assertEquals(listOf(today.toString()), sql("select last_done_on::text from hf_maintenance_items where id = ?", item.id))
    }
}
