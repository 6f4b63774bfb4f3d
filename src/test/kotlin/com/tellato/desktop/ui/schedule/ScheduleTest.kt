/*
 * Checks the schedule tab's pure helpers (eventsOn, holidayLabel and timeOffOn) on fixed days,
 * plus event and time-off writes through SharedStore. The writing tests sign in through the time
 * tests' shared signedIn and use their ORG and TECH_ID seeds. signOut after each test resets
 * AuthManager for the next.
 */
package com.tellato.desktop.ui.schedule

import com.tellato.core.HFHolidays
import com.tellato.core.model.HFCalendarEvent
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.createCalendarEvent
import com.tellato.desktop.data.createTimeOffRequest
import com.tellato.desktop.ui.time.ORG
import com.tellato.desktop.ui.time.TECH_ID
import com.tellato.desktop.ui.time.signedIn
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The month calendar's filters and holidays, events and time off against the backend stand-in. */
class ScheduleTest {
    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    /**
     * Every day used here falls in December of one year, so day(18) names the 18th.
     */
    private fun day(d: Int) = LocalDate.of(2026, 12, d)

    @Test
    fun eventsShowOnEachDayTheySpanToThoseTheyAreFor() {
        val shop = HFCalendarEvent("a", ORG, "Hangar sweep", startIso = "2026-12-18", endIso = "2026-12-19", allDay = true)
        // Timed events carry an offset timestamp built in the system zone, so the nine-to-five
        // span lands on the same local day wherever the test runs.
        val at = { h: Int -> day(18).atTime(h, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString() }
        val sams = HFCalendarEvent("b", ORG, "Recurrent training", startIso = at(9), endIso = at(17), eligibleAssignees = listOf(TECH_ID))
        val events = listOf(shop, sams)
        // The tech sees the shop-wide event and the one naming them as eligible, in list order.
        assertEquals(listOf("a", "b"), eventsOn(events, TECH_ID, isAdmin = false, day(18)).map { it.id })
        // Another non-admin sees only the event with no eligible assignees.
        assertEquals(listOf("a"), eventsOn(events, "lead", isAdmin = false, day(18)).map { it.id })
        // An admin sees every event whatever its assignees.
        assertEquals(listOf("a", "b"), eventsOn(events, "admin", isAdmin = true, day(18)).map { it.id })
        // The all-day event's end day still shows it, so its end is inclusive; the timed event
        // doesn't reach the next day.
        assertEquals(listOf("a"), eventsOn(events, TECH_ID, isAdmin = false, day(19)).map { it.id })
        assertEquals(emptyList(), eventsOn(events, TECH_ID, isAdmin = false, day(20)))
    }

    @Test
    fun federalHolidaysOf2026() {
        // Walks every day of the year and keeps those HFHolidays names, paired with their keys, in
        // date order.
        val found = generateSequence(LocalDate.of(2026, 1, 1)) { it.plusDays(1) }.takeWhile { it.year == 2026 }
            .mapNotNull { d -> HFHolidays.holidayOn(d)?.let { d.toString() to it.key } }.toList()
        assertEquals(
            listOf(
                "2026-01-01" to "new_years_day", "2026-01-19" to "mlk_day", "2026-02-16" to "presidents_day",
                "2026-05-25" to "memorial_day", "2026-06-19" to "juneteenth", "2026-07-04" to "independence_day",
                "2026-09-07" to "labor_day", "2026-10-12" to "columbus_day", "2026-11-11" to "veterans_day",
                "2026-11-26" to "thanksgiving", "2026-12-25" to "christmas_day",
            ),
            found,
        )
        // holidayLabel turns the day's holiday into its display name.
        assertEquals("Christmas Day", holidayLabel(day(25)))
    }

    @Test
    fun anEventIsCreatedEditedAndDeleted() = runBlocking {
        signedIn("admin@hangar.test")
        // Positional arguments: category, title, description, tail, three unset values, start and
        // end day, the all-day flag and no eligible assignees.
        SharedStore.createCalendarEvent("general", "N123AB annual", "Bring the logs", "N123AB", null, null, null, "2026-12-18", "2026-12-18", true, emptyList())
        val created = SharedStore.state.value.calendarEvents.single { it.title == "N123AB annual" }
        // A field emptied in the edit is emptied in the backend too.
        updateEvent(created.copy(title = "N123AB annual inspection", description = "", endIso = "2026-12-19"))
        // Read back from the backend rather than the store, so the check covers what was actually
        // written.
        val edited = SharedStore.cloud.fetchCalendarEvents(ORG).single { it.id == created.id }
        assertEquals(listOf("N123AB annual inspection", "", "2026-12-19"), listOf(edited.title, edited.description, edited.endIso))
        // After a soft delete the store no longer lists the event, and no write error was
        // recorded.
        softDeleteEvent(edited)
        assertEquals(emptyList(), SharedStore.state.value.calendarEvents.filter { it.id == created.id })
        assertNull(SharedStore.state.value.writeError)
    }

    @Test
    fun timeOffIsRequestedAndDecided() = runBlocking {
        signedIn("tech@hangar.test")
        // createTimeOffRequest returns null when the request is saved.
        assertNull(SharedStore.createTimeOffRequest("2026-12-28", "2026-12-30", "Family"))
        val asked = SharedStore.state.value.timeOffRequests.single { it.reason == "Family" }
        // Signing in again switches the acting user, so reviewedBy must be the admin's display
        // name.
        signedIn("admin@hangar.test")
        decideTimeOff(asked, approve = true)
        val decided = SharedStore.state.value.timeOffRequests.single { it.id == asked.id }
        assertEquals("approved" to "Alex Morgan", decided.status to decided.reviewedBy)
        // An approved request that covers the day shows on it.
        assertEquals(listOf(asked.id), timeOffOn(SharedStore.state.value.timeOffRequests, day(29)).map { it.id })
        decideTimeOff(decided, approve = false)
        // Reversing the decision drops the request from the day.
        assertEquals(emptyList(), timeOffOn(SharedStore.state.value.timeOffRequests, day(29)))
    }
}
