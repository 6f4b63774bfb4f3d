package com.tellato.desktop.data

import com.tellato.core.model.HFCalendarEvent

import java.util.Comparator

import kotlin.comparisons.compareValues

private class CalendarEventStartDateComparator : Comparator<HFCalendarEvent> {
    /**
     * Ascending, so the earliest start date sorts first.
     */
    override fun compare(a: HFCalendarEvent, b: HFCalendarEvent) =
        compareValues(a.startDate, b.startDate)
}
