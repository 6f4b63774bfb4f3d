package com.tellato.desktop.data.model

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Computed next-due state for one item against one aircraft's current hours/cycles.
 * [daysRemaining] is calendar days (negative = overdue); hours/cycles are how much of the clock
 * is LEFT (negative = over). null on any axis means that clock isn't in play. [unknown] means
 * an hour or cycle clock is carried but there is no current reading to judge it by, and no
 * calendar date to fall back on.
 */
data class HFMaintenanceDue(
    val item: HFMaintenanceItem,
    val tail: String,
    val daysRemaining: Long?,
    val hoursRemaining: Double?,
    val cyclesRemaining: Int?,
    val unknown: Boolean,
) {
    /**
     * An unknown state is never overdue, even when one axis already reads negative.
     */
    val isOverdue: Boolean
        get() = !unknown && (
            (daysRemaining != null && daysRemaining < 0) ||
                (hoursRemaining != null && hoursRemaining < 0) ||
                (cyclesRemaining != null && cyclesRemaining < 0)
        )

    /**
     * Thresholds are 30 days, 50 hours or 50 cycles; overdue items are excluded so the two flags
     * never both hold.
     */
    val isDueSoon: Boolean
        get() = !unknown && !isOverdue && (
            (daysRemaining != null && daysRemaining <= 30) ||
                (hoursRemaining != null && hoursRemaining <= 50) ||
                (cyclesRemaining != null && cyclesRemaining <= 50)
        )

    /**
     * Rough sortable score, lower = more urgent. Hours and cycles are scaled onto the day axis
     * (50 of either counts as 30 days) before taking the tightest constraint.
     */
    val urgency: Double
        get() {
            // Unknown items sort after every judged item.
            if (unknown) return Double.MAX_VALUE
            val dayScore = daysRemaining?.toDouble()
            // For example, 25 hours left scores 25 / 50 × 30 = 15.0, level with 15 days.
            val hourScore = hoursRemaining?.let { it / 50.0 * 30.0 }
            val cycleScore = cyclesRemaining?.let { it / 50.0 * 30.0 }
            // With no clock in play, the item ranks alongside unknown ones.
            return listOfNotNull(dayScore, hourScore, cycleScore).minOrNull() ?: Double.MAX_VALUE
        }

    /** "12 days overdue", "due in 30 days or 50 hours", "No current hours on file" etc — whatever's left on the clock. */
    fun dueLine(): String {
        if (unknown) return "No current hours on file for $tail"
        val parts = buildList {
            daysRemaining?.let { d ->
                val phrase = when {
                    d < 0 -> "${-d} days overdue"
                    d == 0L -> "due today"
                    // Under 60 days reads as days; beyond that it is whole months by integer
                    // division, so 75 days reads "2 months".
                    d < 60 -> "$d days"
                    else -> "${d / 30} months"
                }
                // Each phrase is keyed on the same day scale as urgency, so the ordering below
                // matches it.
                add((d.toDouble() to phrase))
            }
            hoursRemaining?.let { h ->
                val phrase = if (h < 0) "${trimNum(-h)} hours overdue" else "${trimNum(h)} hours"
                add((h / 50.0 * 30.0 to phrase))
            }
            cyclesRemaining?.let { c ->
                val phrase = if (c < 0) "${-c} cycles overdue" else "$c cycles"
                add((c.toDouble() / 50.0 * 30.0 to phrase))
            }
        }
        if (parts.isEmpty()) return "No clock set"
        // Ascending order puts the most overdue or tightest clock first; ties keep the order days,
        // hours, cycles.
        val smallest = parts.sortedBy { it.first }.map { it.second }
        // once overdue on anything, say only the most overdue clock
        return if (isOverdue) smallest.first() else "due in ${smallest.joinToString(" or ")}"
    }

    companion object {
        /** Works out the due state of [item] on [tail] from its last-done record and the aircraft's current hours and cycles. */
        fun of(
            item: HFMaintenanceItem,
            tail: String,
            currentHours: Double?,
            currentCycles: Int?,
            today: LocalDate,
        ): HFMaintenanceDue {
            // an explicit due date beats anything worked out from intervals
            item.dueOn?.let { dueOn ->
                runCatching { LocalDate.parse(dueOn) }.getOrNull()?.let { d ->
                    return HFMaintenanceDue(item, tail, ChronoUnit.DAYS.between(today, d), null, null, false)
                }
            }
            // An unparseable last-done date is treated as absent, which drops both calendar
            // intervals.
            val lastOn = item.lastDoneOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val byMonths = if (item.intervalMonths != null && lastOn != null) {
                // plusMonths clamps to the month's last day, so Jan 31 plus one month lands on Feb
                // 28 or 29.
                ChronoUnit.DAYS.between(today, lastOn.plusMonths(item.intervalMonths.toLong()))
            } else null
            val byDays = if (item.intervalDays != null && lastOn != null) {
                ChronoUnit.DAYS.between(today, lastOn.plusDays(item.intervalDays.toLong()))
            } else null
            val daysRemaining = listOfNotNull(byMonths, byDays).minOrNull()
            val hoursRemaining = if (item.intervalHours != null && item.lastDoneHours != null && currentHours != null) {
                // For example, last done at 1200 with a 100-hour interval and 1250 now leaves 50.
                item.lastDoneHours + item.intervalHours - currentHours
            } else null
            val cyclesRemaining = if (item.intervalCycles != null && item.lastDoneCycles != null && currentCycles != null) {
                item.lastDoneCycles + item.intervalCycles - currentCycles
            } else null
            // an hour or cycle clock without a current reading can't be judged; with no date either, it's unknown
            val needsHoursForSomethingCarried = (item.intervalHours != null && item.lastDoneHours != null && currentHours == null) ||
                (item.intervalCycles != null && item.lastDoneCycles != null && currentCycles == null)
            // The state can be unknown while one of hoursRemaining or cyclesRemaining is still
            // set.
            return HFMaintenanceDue(
                item,
                tail,
                daysRemaining,
                hoursRemaining,
                cyclesRemaining,
                unknown = needsHoursForSomethingCarried && daysRemaining == null,
            )
        }
    }
}
