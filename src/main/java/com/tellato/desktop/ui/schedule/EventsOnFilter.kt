/*
 * Binds the events, user id and admin flag into a reusable lookup from a day to events.
 */
package com.tellato.desktop.ui.schedule

import com.tellato.core.model.HFCalendarEvent
import java.time.LocalDate

internal class EventsOnFilter(
    private val calendarEvents: List<HFCalendarEvent>,
    private val currentUserId: String,
    private val isAdmin: Boolean,
) : (LocalDate) -> List<HFCalendarEvent> {
    /**
     * Each call runs eventsOn again over the whole list, and nothing is cached between days.
     */
    override fun invoke(day: LocalDate): List<HFCalendarEvent> =
        eventsOn(calendarEvents, currentUserId, isAdmin, day)
}
