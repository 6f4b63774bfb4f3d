/*
 * Ends the current user's shift. It reconciles the locally held shift with the one published for
 * the org, works out billable minutes net of lunch and capped at 16 hours, and files one time
 * entry per plane split. When a published shift exists, it is deleted before any entry is written,
 * and a failed delete only clears local state. Local state is cleared after the entries are
 * created; an org event is then emitted and the snapshot pulled again. Any thrown error is stored
 * in the shop state's error field.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.auth.auth
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.update

/** Files the shift's time entries, clears the active shift and refreshes the snapshot; failures go to the shop state. */
internal suspend fun SharedStore.clockOut(
    localShift: ActiveShift?,
    splits: List<SharedStore.PlaneSplit>,
    orgId: String,
) {
    try {
        val authUid = SupabaseClientProvider.client.auth.currentUserOrNull()?.id
        // A failed fetch becomes an empty list, so a network error looks the same as having no
        // published shift.
        val publishedShift = authUid?.let { uid ->
            runCatching { cloud.fetchActiveShifts(orgId) }
                .getOrDefault(emptyList()).firstOrNull { it.userId == uid }
        }
        // With nothing open on either side, no entries are written and no state changes.
        if (localShift == null && publishedShift == null) return
        // Deleting the published shift claims it; if that fails, only the local shift is cleared.
        if (publishedShift != null && authUid != null) {
            val ok = runCatching { cloud.deleteActiveShift(authUid) }.getOrDefault(false)
            if (!ok) {
                _activeShift.value = null; ShiftPersistence.clear()
                return
            }
        }
        val startedAt: Instant
        val userName: String
        val userId: String?
        val lunchStartedAt: Instant?
        val lunchMinutesAccrued: Int
        // When both shifts exist, the local one supplies the times and user.
        if (localShift != null) {
            startedAt = localShift.startedAt
            userName = localShift.userName
            userId = localShift.userId
            lunchStartedAt = localShift.lunchStartedAt
            lunchMinutesAccrued = localShift.lunchMinutesAccrued
        } else {
            // This cannot be null here, because the early return above handles the case where both
            // shifts are null.
            val pub = publishedShift!!
            // An unparseable start time falls back to now, which the floor below turns into a
            // one-minute shift.
            startedAt = runCatching { Instant.parse(pub.startedAt) }.getOrElse { Instant.now() }
            userName = pub.userName
            userId = pub.userId
            // A finished lunch is taken off whole; an open one counts up to now.
            lunchStartedAt = if (pub.lunchIn == null) ActiveShiftRules.parseInstant(pub.lunchOut) else null
            lunchMinutesAccrued = ActiveShiftRules.takenLunchMinutes(pub)
        }
        val end = Instant.now()
        val totalMin = ChronoUnit.MINUTES.between(startedAt, end).toInt().coerceAtLeast(1)
        val currentLunchMin = lunchStartedAt?.let { open ->
            ChronoUnit.MINUTES.between(open, end).toInt().coerceAtLeast(0)
        } ?: 0
        val totalLunchMin = lunchMinutesAccrued + currentLunchMin
        // For example, a shift from 08:00 to 17:30 is 570 minutes; with 30 minutes of lunch, 540
        // are billable. The floor keeps the result at 1 or more even when lunch exceeds the total.
        val billableRaw = (totalMin - totalLunchMin).coerceAtLeast(1)
        val hourlyCap = 16 * 60
        // The cap is 960 minutes: a raw value of 1200 bills 960 and produces a note reading 20.0h.
        val billable = billableRaw.coerceAtMost(hourlyCap)
        val lunchNote = if (totalLunchMin > 0) "Lunch: ${formatLunch(totalLunchMin)}" else ""
        val capNote = if (billableRaw > hourlyCap) {
            val hoursStr = "%.1f".format(billableRaw / 60.0)
            "Clock-out was ${hoursStr}h after clock-in — capped at 16h. " +
                "Shift was likely left open; please correct the hours."
        } else ""
        val combinedNotes = listOf(lunchNote, capNote).filter { it.isNotBlank() }.joinToString("\n\n")

        // Scale split minutes to the clock total and give any rounding drift to the largest split
        // so the sum equals the billable minutes.
        val activeSplits = splits.filter { it.minutes > 0 && it.planeTailNumber.isNotBlank() }
        // With no usable split, a single entry with no plane takes all billable minutes.
        val effectiveSplits = if (activeSplits.isEmpty()) {
            listOf(SharedStore.PlaneSplit(null, "", billable))
        } else {
            val total = activeSplits.sumOf { it.minutes }
            // Long arithmetic avoids overflow, and integer division truncates. For example, splits
            // of 60 and 30 with 100 billable give 66 and 33; the drift of 1 then makes them 67 and
            // 33.
            val proportional = activeSplits.map { it.copy(minutes = (it.minutes.toLong() * billable / total).toInt()) }
            val drift = billable - proportional.sumOf { it.minutes }
            // indexOf returns the first match, so ties give the drift to the earliest split.
            val biggestIdx = proportional.indexOf(proportional.maxByOrNull { it.minutes })
            proportional.mapIndexed { i, s -> if (i == biggestIdx) s.copy(minutes = s.minutes + drift) else s }
                .filter { it.minutes > 0 }
        }
        // Every entry uses the clock-out instant as its start, and only the first entry carries
        // the notes.
        effectiveSplits.forEachIndexed { idx, row ->
            cloud.createTimeEntry(
                orgId = orgId,
                userId = userId,
                userName = userName,
                planeId = row.planeId,
                planeTailNumber = row.planeTailNumber.takeIf { it.isNotBlank() },
                startedAt = end.toString(),
                billableMinutes = row.minutes,
                lunchNotes = if (idx == 0) combinedNotes else "",
                workLogId = row.workLogId,
                squawkId = row.squawkId,
            )
        }
        // No published shift was found for this user: still try to delete any leftover row.
        if (authUid != null && publishedShift == null) {
            // The result is ignored, so a failure here does not stop clock-out.
            runCatching { cloud.deleteActiveShift(authUid) }
        }
        _activeShift.value = null
        ShiftPersistence.clear()
        cloud.emitOrgEvent(orgId, SharedStore.deviceId, "active_shift_ended")
        pullSnapshot(orgId)
    } catch (t: Throwable) {
        // Falls back to a fixed message when there is no usable text.
        _state.update { it.copy(error = t.hfSafeMessage() ?: "Failed to clock out.") }
    }
}
