package com.tellato.desktop.data

import com.tellato.core.model.HFCalendarEvent

/**
 * Sorts ascending by startDate. sortedWith is stable, so events with the same start keep their
 * list order.
 */
class CalendarEventStartComparator : Comparator<HFCalendarEvent> {
    override fun compare(a: HFCalendarEvent, b: HFCalendarEvent): Int = compareValues(a.startDate, b.startDate)
}
