package com.tellato.desktop.data.payroll

import com.tellato.core.model.HFEmployeePay
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Derive the pay period containing a date, from the employee's
 * paySchedule + payAnchorDate.
 */
public object PayPeriods {

    public fun periodFor(pay: HFEmployeePay?, on: LocalDate): PayPeriod =
        periodFor(pay?.paySchedule, pay?.payAnchorDate, on)

    /**
     * A null or unrecognised schedule is treated as biweekly.
     */
    public fun periodFor(schedule: String?, anchorDate: String?, on: LocalDate): PayPeriod =
        when (schedule) {
            "weekly" -> weekOf(on)
            "monthly" -> {
                // The end comes from lengthOfMonth, so 28-, 29-, 30- and 31-day months all close
                // on their last day.
                val start = on.withDayOfMonth(1)
                PayPeriod(start, on.withDayOfMonth(on.lengthOfMonth()))
            }
            "daily" -> PayPeriod(on, on)
            else -> biweeklyOf(on, parseAnchor(anchorDate)) // biweekly + default
        }

    /** The last [count] periods up to and including the one containing [on]. */
    public fun recentPeriods(pay: HFEmployeePay?, on: LocalDate, count: Int): List<PayPeriod> =
        recentPeriods(pay?.paySchedule, pay?.payAnchorDate, on, count)

    public fun recentPeriods(
        schedule: String?,
        anchorDate: String?,
        on: LocalDate,
        count: Int
    ): List<PayPeriod> {
        val out = mutableListOf<PayPeriod>()
        var cursor = on
        repeat(count) {
            val p = periodFor(schedule, anchorDate, cursor)
            out += p
            // Stepping to the day before this start makes the next lookup land in the previous
            // period. The list runs newest first, and a count of zero or less yields an empty
            // list.
            cursor = p.start.minusDays(1)
        }
        return out
    }

    // Monday-start weeks.
    private fun weekOf(d: LocalDate): PayPeriod {
        // java.time.DayOfWeek: MONDAY=1 … SUNDAY=7 → Monday-start offset 0..6
        val offset = (d.dayOfWeek.value + 6) % 7
        val start = d.minusDays(offset.toLong())
        return PayPeriod(start, start.plusDays(6))
    }

    private fun parseAnchor(anchorDate: String?): LocalDate {
        if (anchorDate != null) {
            // take(10) keeps a leading yyyy-MM-dd so a value with a time part still parses. A
            // parse failure falls through to the fixed anchor.
            val s = anchorDate.take(10)
            runCatching { return LocalDate.parse(s) }
        }
        return LocalDate.of(2026, 1, 5) // fallback: default anchor
    }

    // 14-day periods anchored to the anchor date, so every
    // employee with the same anchor buckets days identically.
    private fun biweeklyOf(d: LocalDate, anchor: LocalDate): PayPeriod {
        // days is negative for dates before the anchor. floorDiv rounds down, so days = -1 gives
        // index -1 and start = anchor minus 14, not the anchor itself.
        val days = ChronoUnit.DAYS.between(anchor, d)
        val index = Math.floorDiv(days, 14L)
        val start = anchor.plusDays(index * 14)
        return PayPeriod(start, start.plusDays(13))
    }
}
