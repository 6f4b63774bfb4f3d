package com.tellato.desktop.data

import java.time.Instant

/**
 * Local clock-in state for the current user.
 */
data class ActiveShift(
    val userId: String?,
    val userName: String,
    val startedAt: Instant,          // full UTC instant
    /** Non-null iff the tech is currently on lunch. */
    val lunchStartedAt: Instant? = null,
    /** Lunch time accrued for this clock-in (minutes). */
    val lunchMinutesAccrued: Int = 0,
    /** True once lunch has been taken on this clock-in. */
    val lunchTaken: Boolean = false,
    /** When the lunch break ended. Null until lunch has ended. */
    val lunchEndedAt: Instant? = null,
    /** Local flag only — never sent to the cloud. When the cloud row is
     *  missing, a confirmed shift is cleared as closed elsewhere; an
     *  unconfirmed one is republished. */
    val cloudConfirmed: Boolean = false,
) {
    /**
     * Only lunchStartedAt decides the phase, so a finished lunch reads as Working.
     */
    val phase: ShiftPhase
        get() = when {
            lunchStartedAt != null -> ShiftPhase.OnLunch
            else -> ShiftPhase.Working
        }
}
