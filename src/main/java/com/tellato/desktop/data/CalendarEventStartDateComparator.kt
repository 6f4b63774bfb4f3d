package com.tellato.desktop.data

import com.tellato.core.model.HFCalendarEvent

/**
 * Sorts ascending by startDate. sortedWith is stable, so events with the same start keep their
 * list order.
 */
class CalendarEventStartDateComparator : Comparator<HFCalendarEvent> {
    /**
     * Ascending, so the earliest start date sorts first.
     * If a start date is null, compareValues sorts it before all others.
     */
    override fun compare(a: HFCalendarEvent, b: HFCalendarEvent): Int = compareValues(a.startDate, b.startDate)
}
