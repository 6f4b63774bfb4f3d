package com.tellato.desktop.ui.time

import com.tellato.core.model.HFEmployeePay
import com.tellato.core.model.HFTimeEntry
import com.tellato.core.model.HFTimeEntryCorrection
import com.tellato.core.model.HFUserProfile
import com.tellato.data.HoursAnomalyEntry
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ShiftPersistence
import com.tellato.desktop.data.cancelShift
import com.tellato.desktop.data.clockIn
import com.tellato.desktop.data.clockOut
import com.tellato.desktop.data.decideReimbursement
import com.tellato.desktop.data.decideTimeEntryCorrection
import com.tellato.desktop.data.lunchIn
import com.tellato.desktop.data.lunchOut
import com.tellato.desktop.data.model.HFActiveShiftRow
import com.tellato.desktop.data.payroll.PayPeriod
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.sql.DriverManager
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

internal val ORG = AuthManagerTest.SEED_ORG
internal const val TECH_ID = "00000000-0000-4000-8000-000000000103"

/** Changes the stand-in's database behind the app's back, as an admin or another device would. */
internal fun sql(statement: String, vararg params: Any?) =
    DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
        c.prepareStatement(statement).use { st -> params.forEachIndexed { i, p -> st.setObject(i + 1, p) }; st.execute() }
    }

internal suspend fun signedIn(email: String) {
    // Signing out first ensures that a session left by an earlier test doesn't satisfy the load
    // check below.
    AuthManager.signOut()
    AuthManager.signIn(email, "hangarflow")
    // Polls up to 100 times at 100 ms, about 10 s in all, then asserts, so a load that never
    // finishes fails the test rather than hanging it.
    repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
    assertTrue(SharedStore.state.value.hasLoadedOnce)
}

/** The time clock, hours, decisions and payroll against the backend stand-in. */
class HoursTest {
    /**
     * Leaves each test signed out, because SharedStore and AuthManager are singletons shared by
     * every test in the run.
     */
    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    /**
     * Reads the published active-shift table rather than local state, so the assertions see what
     * other devices would see; null once the row is deleted.
     */
    private suspend fun myShiftRow() = SharedStore.cloud.fetchActiveShifts(ORG).firstOrNull { it.userId == TECH_ID }

    @Test
    fun lunchIsPublishedAndACancelledShiftFilesNothing() = runBlocking {
        signedIn("tech@hangar.test")
        // Clears the tech's entries, so the final emptiness check sees only what this test files.
        sql("delete from hf_time_entries where user_id = ?", TECH_ID)
        SharedStore.clockIn()
        // assertNotNull returns the row, so this checks both that clock-in published a row and
        // that it has no lunch yet.
        assertNull(assertNotNull(myShiftRow()).lunchOut)
        SharedStore.lunchOut()
        val out = assertNotNull(myShiftRow())
        assertNotNull(out.lunchOut)
        assertNull(out.lunchIn)
        // Half an hour on lunch.
        SharedStore._activeShift.value = SharedStore._activeShift.value!!.let { it.copy(lunchStartedAt = it.lunchStartedAt!!.minusSeconds(1800)) }
        SharedStore.lunchIn()
        val back = assertNotNull(myShiftRow())
        assertEquals(30, Duration.between(Instant.parse(back.lunchOut), Instant.parse(back.lunchIn)).toMinutes())

        // A cancel must clear all four places the shift lived (cloud row, in-memory shift,
        // persisted shift) and file no time entry.
        assertEquals(SharedStore.CreateResult.Success, SharedStore.cancelShift())
        assertNull(myShiftRow())
        assertNull(SharedStore._activeShift.value)
        assertNull(ShiftPersistence.load())
        assertTrue(SharedStore.cloud.fetchTimeEntries(ORG, isAdmin = false).isEmpty())
    }

    @Test
    fun aFinishedLunchOfAPublishedShiftIsNotBilled() = runBlocking {
        signedIn("tech@hangar.test")
        val now = Instant.now()
        // Clocked in 3 h ago with lunch from 7200 s to 5400 s ago, so the expected pay time is 180
        // − 30 = 150 minutes.
        val row = HFActiveShiftRow(TECH_ID, ORG, "Sam Rivera", now.minusSeconds(3 * 3600).toString(), now.minusSeconds(7200).toString(), now.minusSeconds(5400).toString())
        // Adopted by the pull on a machine with no shift of its own, or clocked out there before any pull.
        for (adopt in listOf(true, false)) {
            sql("delete from hf_time_entries where user_id = ?", TECH_ID)
            SharedStore._activeShift.value = null
            SharedStore.cloud.upsertActiveShift(row)
            // With adopt, the pull copies the cloud row into _activeShift; without it, clockOut
            // gets null and can only find the shift through the published row.
            if (adopt) SharedStore.pullSnapshot(ORG)
            SharedStore.clockOut(SharedStore._activeShift.value, emptyList(), ORG)
            // single() also fails when the shift was filed twice; the message names the failing
            // pass.
            assertEquals(150, SharedStore.cloud.fetchTimeEntries(ORG, isAdmin = false).single().minutesWorked, "adopted: $adopt")
        }
    }

    @Test
    fun hoursAnomaliesFlagALongDayAndTheCsvHasALinePerEntry() = runBlocking {
        signedIn("admin@hangar.test")
        val entries = listOf(
            HFTimeEntry("e1", userName = "Sam Rivera", entryDate = "2026-12-01", minutesWorked = 480, notes = "Lunch: 30m"),
            HFTimeEntry("e2", userName = "Sam Rivera", entryDate = "2026-12-02", minutesWorked = 480),
            HFTimeEntry("e3", userName = "Sam Rivera", entryDate = "2026-12-02", minutesWorked = 300),
        )
        // e2 and e3 share a user and day and sum to 780 minutes, over the 720-minute limit, so
        // both ids form one over_12h flag. Neither reaches the 960-minute cap and their minutes
        // differ, so no at_cap or duplicate flag joins it.
        val flags = SharedStore.cloud.hoursAnomalies(entries.map { HoursAnomalyEntry(it.id, it.userName, it.entryDate, it.minutesWorked, it.notes) })
        assertEquals(listOf("over_12h" to listOf("e2", "e3")), flags.map { it.kind to it.entryIds })

        // Blank lines, such as a trailing newline, are dropped before counting: one header plus
        // one line per entry gives 4.
        val lines = buildCsv(entries, emptyList(), SharedStore.cloud).lines().filter { it.isNotEmpty() }
        assertEquals("Date,User,Plane,Minutes,Hours,Notes,Flags", lines[0])
        // Hours are minutes / 60 to two places (480 → 8.00), the plane is empty, and e1 has no
        // flag.
        assertEquals("2026-12-01,Sam Rivera,,480,8.00,Lunch: 30m,", lines[1])
        // e3's line carries the day's flag message: 780 / 60 = 13.0 h.
        assertTrue(lines[3].startsWith("2026-12-02,Sam Rivera,,300,5.00,,Sam Rivera logged 13.0 h"), lines[3])
        assertEquals(4, lines.size)
    }

    @Test
    fun anAppliedCorrectionSetsItsEntryAndARejectedReimbursementLeavesThePendingList() = runBlocking {
        // Rows are seeded before signing in so the admin's first load already includes them.
        sql("insert into hf_time_entries (id, org_id, user_id, user_name, entry_date, minutes_worked) values ('te-fix', ?, ?, 'Sam Rivera', current_date, 480)", ORG, TECH_ID)
        sql("insert into hf_time_entry_corrections (id, org_id, time_entry_id, user_name, requested_minutes, reason) values ('c-fix', ?, 'te-fix', 'Sam Rivera', 450, 'Left late')", ORG)
        sql("insert into hf_reimbursements (id, org_id, user_name, description, amount_cents) values ('r-no', ?, 'Sam Rivera', 'Safety wire', 1250)", ORG)
        signedIn("admin@hangar.test")
        assertEquals(SharedStore.CreateResult.Success, SharedStore.decideTimeEntryCorrection("c-fix", applied = true))
        assertEquals(SharedStore.CreateResult.Success, SharedStore.decideReimbursement("r-no", approve = false))
        val s = SharedStore.state.value
        // An applied correction replaces the entry's 480 minutes with its requested 450.
        assertEquals(450, s.timeEntries.single { it.id == "te-fix" }.minutesWorked)
        assertEquals("applied", s.timeEntryCorrections.single { it.id == "c-fix" }.status)
        assertTrue(s.reimbursements.none { it.id == "r-no" && it.status == "pending" })
    }

    @Test
    fun payrollRowsWithAndWithoutARate() {
        val sam = HFUserProfile("p3", authUserId = TECH_ID, displayName = "Sam Rivera")
        // Entry c (Dec 21) falls after this period and d belongs to another user, so only a (480)
        // and b (240) count.
        val period = PayPeriod(LocalDate.of(2026, 12, 7), LocalDate.of(2026, 12, 20))
        val entries = listOf(
            HFTimeEntry("a", userId = TECH_ID, entryDate = "2026-12-08", minutesWorked = 480),
            HFTimeEntry("b", userId = TECH_ID, entryDate = "2026-12-09", minutesWorked = 240),
            HFTimeEntry("c", userId = TECH_ID, entryDate = "2026-12-21", minutesWorked = 600),
            HFTimeEntry("d", userId = "someone-else", entryDate = "2026-12-08", minutesWorked = 600),
        )
        // A correction against b moves its 240 minutes from approved to pending.
        val corrections = listOf(HFTimeEntryCorrection("x", timeEntryId = "b"))
        val paid = payrollRow(sam, HFEmployeePay(TECH_ID, hourlyRateCents = 3000), period, entries, corrections)
        assertEquals(listOf(480, 240, 0), listOf(paid.approvedMinutes, paid.pendingMinutes, paid.unpriced))
        // Only approved minutes are paid: 8 h at 3000 cents per hour = 240.0.
        assertEquals(240.0, paid.owed)
        assertEquals(listOf("b"), paid.pendingIds)
        val unpaid = payrollRow(sam, null, period, entries, emptyList())
        // With no pay record and no corrections, all 720 minutes are approved but unpriced, so
        // nothing is owed.
        assertEquals(listOf(720, 0, 720), listOf(unpaid.approvedMinutes, unpaid.pendingMinutes, unpaid.unpriced))
        assertEquals(0.0, unpaid.owed)
    }
}
