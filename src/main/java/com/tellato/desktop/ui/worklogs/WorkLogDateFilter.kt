package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.data.ActiveShiftRules
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Date-window chips that narrow the Work Logs list by recency. Weeks start on
 * the default locale's first day of the week.
 */
internal enum class WorkLogDateFilter(val label: String) {
    ALL("All time"),
    TODAY("Today"),
    WEEK("This week"),
    MONTH("This month");

    fun matches(wl: HFWorkLog): Boolean {
        if (this == ALL) return true
        // Prefer the updated timestamp; fall back to created. A log with no
        // parseable timestamp is kept.
        val ts = ActiveShiftRules.parseInstant(wl.updatedAt) ?: ActiveShiftRules.parseInstant(wl.createdAt) ?: return true
        val now = LocalDate.now()
        val d = ts.atZone(ZoneId.systemDefault()).toLocalDate()
        return when (this) {
            // ALL has already returned above; this branch only makes the when exhaustive.
            ALL -> true
            TODAY -> d == now
            WEEK -> {
                // Rolls back to the locale's first weekday. For example, on a Wednesday with
                // Sunday-start weeks, this gives the previous Sunday. There is no upper bound, so
                // future dates also match.
                val start = now.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1)
                !d.isBefore(start)
            }
            // The year is compared too, so the same month in an earlier year is excluded.
            MONTH -> d.year == now.year && d.month == now.month
        }
    }
}
