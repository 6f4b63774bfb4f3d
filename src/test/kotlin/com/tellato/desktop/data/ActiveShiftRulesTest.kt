/*
 * Checks the pure decisions in ActiveShiftRules: what a sync tick does given the local shift and
 * the server's row, how many minutes a shift would count if it ended at a given instant, and how a
 * local lunch is packed into a start and end pair. Every case is built around one fixed instant,
 * so no result depends on the real clock.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.ActiveShiftRules.Reconcile
import com.tellato.desktop.data.model.HFActiveShiftRow
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ActiveShiftRulesTest {
    /**
     * 17:00 UTC, nine hours (540 minutes) after the row's 08:00 start on the same day.
     */
    private val now = Instant.parse("2026-12-16T17:00:00Z")
    private val row = HFActiveShiftRow("u1", "org", "Sam", "2026-12-16 08:00:00+00")

    @Test
    fun reconcileDecidesWhatATickDoes() {
        val old = ActiveShift("u1", "Sam", now.minusSeconds(3600))
        assertEquals(Reconcile.KEEP, ActiveShiftRules.reconcile(null, null, now))
        assertEquals(Reconcile.ADOPT, ActiveShiftRules.reconcile(null, row, now))
        // With both a local shift and a server row, the tick changes nothing.
        assertEquals(Reconcile.KEEP, ActiveShiftRules.reconcile(old, row, now))
        // Within 10 s of clock-in a missing row is neither cleared nor sent again.
        assertEquals(Reconcile.KEEP, ActiveShiftRules.reconcile(old.copy(startedAt = now.minusSeconds(5)), null, now))
        // A missing row after the server has confirmed the shift means it was closed on another
        // device.
        assertEquals(Reconcile.CLEAR_CLOSED_ELSEWHERE, ActiveShiftRules.reconcile(old.copy(cloudConfirmed = true), null, now))
        // Unconfirmed, older than 10 s and still missing on the server: the shift is sent again.
        assertEquals(Reconcile.REPUBLISH, ActiveShiftRules.reconcile(old, null, now))
    }

    @Test
    fun minutesTakeOffLunchUpToTheEnd() {
        // 08:00 to 17:00 with lunch 12:00-12:30.
        assertEquals(510, ActiveShiftRules.minutesIfEndedAt(row.copy(lunchOut = "2026-12-16T12:00:00Z", lunchIn = "2026-12-16T12:30:00Z"), now))
        // A lunch still open closes at the end.
        assertEquals(240, ActiveShiftRules.minutesIfEndedAt(row.copy(lunchOut = "2026-12-16T12:00:00Z"), now))
        // An unparsable start counts 0 minutes instead of throwing.
        assertEquals(0, ActiveShiftRules.minutesIfEndedAt(row.copy(startedAt = "not a time"), now))
    }

    @Test
    fun lunchPairPacksTheLocalLunch() {
        val end = Instant.parse("2026-12-16T12:30:00Z")
        val shift = ActiveShift("u1", "Sam", now, lunchMinutesAccrued = 30, lunchTaken = true, lunchEndedAt = end)
        // 30 accrued minutes ending 12:30 pack as 12:00 to 12:30.
        assertEquals(end.minusSeconds(1800) to end, ActiveShiftRules.lunchPair(shift))
        // A lunch in progress gives its start and a null end.
        assertEquals(now to null, ActiveShiftRules.lunchPair(shift.copy(lunchStartedAt = now)))
        // No lunch taken gives a null start.
        assertNull(ActiveShiftRules.lunchPair(shift.copy(lunchTaken = false)).first)
    }
}
