/*
 * Checks PayPeriods.periodFor and recentPeriods for weekly, monthly and biweekly schedules,
 * comparing inclusive start and end dates.
 */
package com.tellato.desktop.data.payroll

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

class PayPeriodsTest {
    /**
     * Parses ISO dates such as "2026-12-14".
     */
    private fun d(s: String) = LocalDate.parse(s)

    @Test
    fun periodsFollowTheSchedule() {
        // Weekly periods start on Monday.
        assertEquals(PayPeriod(d("2026-12-14"), d("2026-12-20")), PayPeriods.periodFor("weekly", null, d("2026-12-20")))
        // Monthly runs from the first to the last day of the date's month.
        assertEquals(PayPeriod(d("2026-12-01"), d("2026-12-31")), PayPeriods.periodFor("monthly", null, d("2026-12-16")))
        // Biweekly counts 14-day blocks from the anchor, also before it; no schedule means biweekly.
        assertEquals(PayPeriod(d("2026-12-07"), d("2026-12-20")), PayPeriods.periodFor(null, "2026-12-21", d("2026-12-16")))
        // An unparsable anchor does not throw and gives the same block for 12-14 here.
        assertEquals(PayPeriod(d("2026-12-07"), d("2026-12-20")), PayPeriods.periodFor("biweekly", "bad date", d("2026-12-14")))
    }

    @Test
    fun recentPeriodsRunNewestFirst() {
        val periods = PayPeriods.recentPeriods("weekly", null, d("2026-12-16"), 3)
        // 12-16 falls in the week starting Monday 12-14, and each earlier period starts 7 days
        // before the last.
        assertEquals(listOf(d("2026-12-14"), d("2026-12-07"), d("2026-11-30")), periods.map { it.start })
    }
}
