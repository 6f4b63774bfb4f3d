package com.tellato.desktop.data.payroll

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * A single pay period — an inclusive [start..end] date range.
 */
public data class PayPeriod(val start: LocalDate, val end: LocalDate) {

    /**
     * Both ends are inclusive, so a date equal to start or end counts as inside.
     */
    public fun contains(d: LocalDate): Boolean =
        !d.isBefore(start) && !d.isAfter(end)

    /** Human label, e.g. "Jun 8 – Jun 21". */
    public fun label(): String {
        val f = DateTimeFormatter.ofPattern("MMM d")
        // A one-day period, as with the daily schedule, shows a single date instead of a range.
        return if (start == end) start.format(f) else "${start.format(f)} – ${end.format(f)}"
    }
}
