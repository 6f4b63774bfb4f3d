package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFActiveShiftRow

import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Pure, stateless mechanics of the active-shift cloud contract: which
 * cloud action a tick should take, how a local shift maps to a cloud row,
 * how lunch fields pack, and how minutes are computed.
 */
object ActiveShiftRules {

    /**
     * KEEP changes nothing; the other three act on the local shift or its cloud row.
     */
    enum class Reconcile { KEEP, CLEAR_CLOSED_ELSEWHERE, REPUBLISH, ADOPT }

    /**
     * What a tick should do with the local clock-in given THIS user's own
     * open cloud row (or null when there is none).
     */
    fun reconcile(local: ActiveShift?, mineInCloud: HFActiveShiftRow?, now: Instant): Reconcile {
        if (local == null) {
            // Nothing on this machine — adopt another device's open shift,
            // or leave the no-shift state untouched.
            return if (mineInCloud != null) Reconcile.ADOPT else Reconcile.KEEP
        }
        // A cloud open row exists: keep the local shift.
        if (mineInCloud != null) return Reconcile.KEEP
        // 10s grace after clock-in before a missing cloud row counts.
        if (Duration.between(local.startedAt, now).toMillis() < 10_000L) {
            // Within 10s of clock-in, a missing row is neither cleared nor republished.
            return Reconcile.KEEP
        }
        // A confirmed shift whose row is gone was closed elsewhere.
        if (local.cloudConfirmed) return Reconcile.CLEAR_CLOSED_ELSEWHERE
        // The row was never confirmed and is still missing after the grace period, so send it
        // again.
        return Reconcile.REPUBLISH
    }

    /** Cloud row for the local shift, stamped with the authenticated ids. */
    fun rowFor(shift: ActiveShift, authUserId: String, orgId: String): HFActiveShiftRow {
        val (lunchOut, lunchIn) = lunchPair(shift)
        return HFActiveShiftRow(
            authUserId,
            orgId,
            shift.userName,
            startedAt = shift.startedAt.toString(),
            lunchOut = lunchOut?.toString(),
            lunchIn = lunchIn?.toString(),
        )
    }

    /**
     * lunch_out/lunch_in (full UTC instants) from the local shift.
     * While on lunch: (start, null). After a taken lunch: the end minus the
     * accrued minutes, and the end. Otherwise both null.
     */
    fun lunchPair(shift: ActiveShift, lunchEndedAt: Instant? = shift.lunchEndedAt): Pair<Instant?, Instant?> {
        // An open lunch takes priority over accrued minutes.
        shift.lunchStartedAt?.let { return it to null }  // currently on lunch
        val mins = shift.lunchMinutesAccrued
        if (shift.lunchTaken && mins > 0) {
            // Lunch out is derived, not stored. For example, an end of 12:30Z with 30 accrued
            // minutes gives (12:00Z, 12:30Z). A null end gives both null.
            lunchEndedAt?.let { return it.minusSeconds(mins * 60L) to it }
        }
        return null to null
    }

    /**
     * Minutes clocked from a row IF it ended at `end`: span minus lunch,
     * lunch truncated to `end`. Unparseable start → 0; an open lunch_out
     * closes at `end`.
     */
    fun minutesIfEndedAt(shift: HFActiveShiftRow, end: Instant): Int {
        val start = parseInstant(shift.startedAt) ?: return 0
        val lunchSec = parseInstant(shift.lunchOut)?.let { out ->
            val li = parseInstant(shift.lunchIn) ?: end
            // A lunch_in after `end` counts only up to `end`.
            val clamped = if (li.isAfter(end)) end else li
            // A lunch_out later than the end of lunch would go negative, so it is floored to zero.
            maxOf(0L, clamped.epochSecond - out.epochSecond)
        } ?: 0L
        // Whole minutes, truncated. For example, 08:00 to 16:30 with a 30-minute lunch gives
        // (30600 − 1800) / 60 = 480. A negative span gives 0.
        return maxOf(0, ((end.epochSecond - start.epochSecond - lunchSec) / 60).toInt())
    }

    /** Minutes of a row's finished lunch (lunch_out to lunch_in); 0 when none was taken or it is still open. */
    fun takenLunchMinutes(shift: HFActiveShiftRow): Int {
        val out = parseInstant(shift.lunchOut) ?: return 0
        val back = parseInstant(shift.lunchIn) ?: return 0
        return maxOf(0L, Duration.between(out, back).toMinutes()).toInt()
    }

    /** Only admins may force-close; a row you own is an ordinary close,
     *  not a force-close. */
    fun canForceClose(isAdmin: Boolean, myAuthUserId: String?, shift: HFActiveShiftRow): Boolean =
        isAdmin && myAuthUserId != null && !shift.userId.equals(myAuthUserId, ignoreCase = true)

    /**
     * End instant for a time-only clock read: placed on the local day of
     * `now`, rolled back one day when it would lie in the future; null when
     * the end would not strictly exceed the start.
     */
    fun resolveEnd(startedAt: Instant, clock: LocalTime, now: Instant, zone: ZoneId): Instant? {
        val today = now.atZone(zone).toLocalDate()
        var candidate = today.atTime(clock).atZone(zone).toInstant()
        // For example, at 01:00 local a clock read of 23:30 resolves to the previous day's 23:30.
        if (candidate.isAfter(now)) candidate = today.minusDays(1).atTime(clock).atZone(zone).toInstant()
        // An end equal to the start also returns null.
        return candidate.takeIf { it.isAfter(startedAt) }
    }

    /**
     * Parse a shift timestamp carrying an offset, either ISO form or with a
     * space separator; a short offset such as "+00" is completed with ":00".
     * Returns null when blank or unparseable.
     */
    fun parseInstant(raw: String?): Instant? {
        if (raw == null || raw.isBlank()) return null
        // Tried in order, and the first success wins. The ":00" suffix works only when the offset
        // ends the string.
        return runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw.replaceFirst(' ', 'T')).toInstant() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw.replaceFirst(' ', 'T') + ":00").toInstant() }.getOrNull()
    }
}
