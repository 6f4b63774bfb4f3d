/*
 * Finds the US federal holiday that falls on a date, if there is one. holidayOn rebuilds the whole
 * year's table on every call and then looks the date up, so no state is kept between calls. Some
 * holidays are fixed month-day dates and others are an nth weekday of a month.
 */
package com.tellato.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import java.time.temporal.TemporalAdjusters

/** US federal holidays on their calendar dates; [Holiday.key] is language-independent, [Holiday.name] English. */
object HFHolidays {
    data class Holiday(val key: String, val name: String)

    /**
     * Null for any other day, including a weekday that only stands in for a holiday falling on a
     * weekend.
     */
    fun holidayOn(date: LocalDate): Holiday? = holidaysOf(date.year)[date]

    private fun holidaysOf(year: Int): Map<LocalDate, Holiday> {
        // For a positive n, dayOfWeekInMonth counts from the start of the month, and for a
        // negative n from its end. So (MAY, -1, MONDAY) is the last Monday of May, and (NOVEMBER,
        // 4, THURSDAY) is the fourth Thursday.
        fun nth(month: Month, n: Int, day: DayOfWeek) = LocalDate.of(year, month, 1).with(TemporalAdjusters.dayOfWeekInMonth(n, day))
        return mapOf(
            LocalDate.of(year, 1, 1) to Holiday("new_years_day", "New Year's Day"),
            nth(Month.JANUARY, 3, DayOfWeek.MONDAY) to Holiday("mlk_day", "Martin Luther King Jr. Day"),
            nth(Month.FEBRUARY, 3, DayOfWeek.MONDAY) to Holiday("presidents_day", "Presidents' Day"),
            nth(Month.MAY, -1, DayOfWeek.MONDAY) to Holiday("memorial_day", "Memorial Day"),
            LocalDate.of(year, 6, 19) to Holiday("juneteenth", "Juneteenth"),
            LocalDate.of(year, 7, 4) to Holiday("independence_day", "Independence Day"),
            nth(Month.SEPTEMBER, 1, DayOfWeek.MONDAY) to Holiday("labor_day", "Labor Day"),
            nth(Month.OCTOBER, 2, DayOfWeek.MONDAY) to Holiday("columbus_day", "Columbus Day"),
            LocalDate.of(year, 11, 11) to Holiday("veterans_day", "Veterans Day"),
            nth(Month.NOVEMBER, 4, DayOfWeek.THURSDAY) to Holiday("thanksgiving", "Thanksgiving"),
            LocalDate.of(year, 12, 25) to Holiday("christmas_day", "Christmas Day"),
        )
    }
}
