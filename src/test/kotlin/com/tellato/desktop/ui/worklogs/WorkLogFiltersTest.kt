/*
 * Checks the Work Logs source and date chips and the history grouping, all as pure functions on
 * HFWorkLog values. The log helper builds the logs, using the title as the id. The filter enums
 * are applied through matches, and doneByDay is given an explicit zone so that the grouping by day
 * doesn't depend on the machine running the test.
 */
package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFWorkLog
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Work Logs list's source and date chips, and CC History's days. */
class WorkLogFiltersTest {
    /**
     * A null updatedAt makes a log undated; the status defaults to "open", which doneByDay leaves
     * out.
     */
    private fun log(title: String, source: String? = null, imported: Boolean = false, updatedAt: String? = null, status: String = "open") =
        HFWorkLog(id = title, title = title, importSourceName = source, isImportedRecord = imported, updatedAt = updatedAt, status = status)

    @Test
    fun sourceChipsTellDueListsWorkCardsAndInspectionsApart() {
        val dueList = log("Replace ELT battery", source = "N123 due list.pdf", imported = true)
        val workCard = log("Replace brake assembly", source = "WO-4411.pdf", imported = true)
        // The work card and the inspection share a source file, so the chips must tell them apart
        // by something else; only their titles differ.
        val inspection = log("100 hr inspection", source = "WO-4411.pdf", imported = true)
        // Not imported and with no source, so none of the three source chips may take it.
        val typedIn = log("Fix the seat rail")
        assertEquals(listOf(dueList), listOf(dueList, workCard, inspection, typedIn).filter { WorkLogSource.DUE_LIST.matches(it) })
        assertEquals(listOf(workCard), listOf(dueList, workCard, inspection, typedIn).filter { WorkLogSource.WORK_CARD.matches(it) })
        assertEquals(listOf(inspection), listOf(dueList, workCard, inspection, typedIn).filter { WorkLogSource.INSPECTIONS.matches(it) })
        assertTrue(WorkLogSource.ALL.matches(typedIn))
    }

    @Test
    fun dateChipsKeepRecentLogsAndThoseWithNoTime() {
        val now = log("now", updatedAt = Instant.now().toString())
        // 370 days back lies outside even the month chip.
        val lastYear = log("last year", updatedAt = Instant.now().minus(370, ChronoUnit.DAYS).toString())
        val undated = log("undated")
        assertTrue(WorkLogDateFilter.TODAY.matches(now) && WorkLogDateFilter.WEEK.matches(now) && WorkLogDateFilter.MONTH.matches(now))
        assertFalse(WorkLogDateFilter.TODAY.matches(lastYear) || WorkLogDateFilter.MONTH.matches(lastYear))
        // An undated log passes even TODAY: the date chips keep logs they can't place.
        assertTrue(WorkLogDateFilter.TODAY.matches(undated) && WorkLogDateFilter.ALL.matches(lastYear))
    }

    @Test
    fun historyGroupsDoneLogsByLocalDayNewestFirst() {
        val zone = ZoneId.of("America/New_York")
        val lateEvening = log("late", updatedAt = "2026-03-10T03:00:00Z", status = "done")
        // Uses the short "+00" offset rather than "Z", so doneByDay must parse both forms.
        val afternoon = log("afternoon", updatedAt = "2026-03-09T19:00:00+00", status = "done")
        val nextDay = log("next", updatedAt = "2026-03-10T14:00:00Z", status = "done")
        val open = log("open", updatedAt = "2026-03-10T15:00:00Z")
        // In New York (UTC−4 on these dates) 03:00Z on Mar 10 is 23:00 on Mar 9, so "late" joins
        // "afternoon" (15:00) on the 9th. The open log is dropped, and days and the logs within
        // each day come newest first.
        val days = doneByDay(listOf(afternoon, open, lateEvening, nextDay), zone)
        assertEquals(
            listOf(LocalDate.of(2026, 3, 10) to listOf("next"), LocalDate.of(2026, 3, 9) to listOf("late", "afternoon")),
            days.map { (day, logs) -> day to logs.map { it.title } },
        )
    }
}
