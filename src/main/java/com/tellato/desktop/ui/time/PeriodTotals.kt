/*
 * Holds four Int totals: today, week, biweekly and month.
 */
package com.tellato.desktop.ui.time

internal data class PeriodTotals(val today: Int, val week: Int, val biweekly: Int, val month: Int)
