package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.sql.DriverManager
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The org snapshot, live sync and clock-out against the backend stand-in (stubs/supabase). */
class SharedStoreTest {
    private val org = AuthManagerTest.SEED_ORG

    /** Changes the stand-in's database behind the app's back, as another device or an admin would. */
    private fun sql(statement: String, vararg params: Any?) =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
            c.prepareStatement(statement).use { st -> params.forEachIndexed { i, p -> st.setObject(i + 1, p) }; st.execute() }
        }

    private suspend fun signedIn(email: String) {
        AuthManager.signIn(email, "hangarflow")
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
        assertTrue(SharedStore.state.value.hasLoadedOnce)
    }

    private suspend fun until(check: () -> Boolean): Boolean {
        repeat(50) { if (check()) return true; delay(200) }
        return check()
    }

    @AfterTest
    fun signOut() = runBlocking {
        // "if exists" makes this a no-op when the test never renamed the table.
        sql("alter table if exists hf_tasks_off rename to hf_tasks")
        AuthManager.signOut()
    }

    @Test
    fun snapshotOrdersRowsAndKeepsAListWhoseFetchFails() = runBlocking {
        signedIn("admin@hangar.test")
        // Inserted out of order and in mixed case.
        for (tail in listOf("N300C", "n100a", "N200B")) sql("insert into hf_aircraft (org_id, tail_number) values (?, ?)", org, tail)
        sql("insert into hf_tasks (org_id, title) values (?, 'Replace tire')", org)
        SharedStore.pullSnapshot(org)
        // Sorting ignores case, putting "n100a" before "N200B"; the filter drops any other tails
        // in the seed.
        assertEquals(listOf("n100a", "N200B", "N300C"), SharedStore.state.value.planes.map { it.tailNumber }.filter { it.contains(Regex("[0-9]00")) })
        assertEquals(listOf("Replace tire"), SharedStore.state.value.tasks.map { it.title })
        // The signed-in admin's seeded display name.
        assertEquals("Alex Morgan", SharedStore.state.value.currentUser?.displayName)

        // With the table renamed, the tasks fetch fails.
        sql("alter table hf_tasks rename to hf_tasks_off")
        sql("insert into hf_squawks (org_id, title) values (?, 'Oil leak')", org)
        SharedStore.pullSnapshot(org)
        // The failed list keeps its last contents, the other lists still refresh, and no error is
        // shown.
        assertEquals(listOf("Replace tire"), SharedStore.state.value.tasks.map { it.title })
        assertEquals(listOf("Oil leak"), SharedStore.state.value.squawks.map { it.title })
        assertNull(SharedStore.state.value.error)
    }

    @Test
    fun onlyEventsOfOtherDevicesPullAgain() = runBlocking {
        signedIn("lead@hangar.test")
        delay(2 * 2_000)
        sql("insert into hf_aircraft (org_id, tail_number) values (?, 'N55EV')", org)
        val arrived = { SharedStore.state.value.planes.any { it.tailNumber == "N55EV" } }
        // An event carrying this app's own device id triggers no pull, so until gives up after
        // about 10 s.
        SharedStore.cloud.emitOrgEvent(org, SharedStore.deviceId, "squawk_updated")
        assertFalse(until(arrived))
        // The same event from another device does.
        SharedStore.cloud.emitOrgEvent(org, "desktop-another-device", "squawk_updated")
        assertTrue(until(arrived))
    }

    @Test
    fun clockOutCapsAt16HoursAndSplitsTheMinutes() = runBlocking {
        signedIn("tech@hangar.test")
        // The real user id, so the active-shift row belongs to the signed-in user.
        val uid = SupabaseClientProvider.client.auth.currentUserOrNull()!!.id
        // Started 17 hours ago with a 30-minute lunch taken.
        val shift = ActiveShift(uid, "Sam Rivera", Instant.now().minusSeconds(17 * 3600), lunchMinutesAccrued = 30, lunchTaken = true)
        SharedStore.cloud.upsertActiveShift(ActiveShiftRules.rowFor(shift, uid, org))
        // The local shift mirrors the server row just written.
        SharedStore._activeShift.value = shift
        SharedStore.clockOut(shift, listOf(SharedStore.PlaneSplit("p1", "N1", 20), SharedStore.PlaneSplit("p2", "N2", 50)), org)

        val entries = SharedStore.cloud.fetchTimeEntries(org, isAdmin = false).associateBy { it.planeTailNumber }
        // 17 h less 30 min of lunch is capped at 960 min; the split drift goes to the larger plane.
        assertEquals(274, entries.getValue("N1").minutesWorked)
        // 960 split 20 : 50 gives about 274.3 and 685.7; 274 + 686 = 960.
        assertEquals(686, entries.getValue("N2").minutesWorked)
        // Only the first entry carries the lunch and cap note; 16.5 h is 17 h less lunch.
        assertTrue(entries.getValue("N1").notes.startsWith("Lunch: 30m\n\nClock-out was 16.5h after clock-in — capped at 16h."))
        assertEquals("", entries.getValue("N2").notes)
        // Clock-out removes the server's active-shift row and clears the local shift.
        assertTrue(SharedStore.cloud.fetchActiveShifts(org).none { it.userId == uid })
        assertNull(SharedStore._activeShift.value)
    }
}
