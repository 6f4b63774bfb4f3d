package com.tellato.desktop.data

import com.tellato.core.model.accountId
import com.tellato.desktop.i18n.t
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Starts the signed-in user's shift now. */
internal suspend fun SharedStore.clockIn() {
    val me = _state.value.currentUser
    setShift(ActiveShift(me?.accountId, me?.displayName ?: "Tech", Instant.now()), "active_shift_started")
}

internal suspend fun SharedStore.lunchOut() {
    val shift = _activeShift.value ?: return
    setShift(shift.copy(lunchStartedAt = Instant.now()), "active_shift_updated")
}

/** Ends the open lunch; its minutes add to the shift's accrued lunch. */
internal suspend fun SharedStore.lunchIn() {
    val shift = _activeShift.value ?: return
    val out = shift.lunchStartedAt ?: return
    val now = Instant.now()
    val minutes = shift.lunchMinutesAccrued + ChronoUnit.MINUTES.between(out, now).toInt()
    setShift(shift.copy(lunchStartedAt = null, lunchMinutesAccrued = minutes, lunchTaken = true, lunchEndedAt = now), "active_shift_updated")
}

/** Keeps [shift] on this machine and publishes it, telling the org's other devices. */
private suspend fun SharedStore.setShift(shift: ActiveShift, event: String) {
    _activeShift.value = shift
    ShiftPersistence.save(shift)
    publishMyShift(shift, bootstrappedOrgId ?: return, event)
}

/** Drops the shift without filing time: the published row and this machine's copy. */
internal suspend fun SharedStore.cancelShift(): SharedStore.CreateResult = writeAndPull("active_shift_ended") {
    user?.id?.let { cloud.deleteActiveShift(it) }
    _activeShift.value = null
    ShiftPersistence.clear()
}

internal suspend fun SharedStore.decideTimeEntryCorrection(id: String, applied: Boolean): SharedStore.CreateResult =
    writeAndPull("time_entry_correction_decided") {
        cloud.decideTimeEntryCorrection(_state.value.timeEntryCorrections.first { it.id == id }, applied)
    }

internal suspend fun SharedStore.decideReimbursement(id: String, approve: Boolean): SharedStore.CreateResult =
    writeAndPull("reimbursement_decided") { cloud.decideReimbursement(id, approve) }

/** Runs [write], tells the org's other devices [event] and pulls; a failure is an Error with its message. */
internal suspend fun SharedStore.writeAndPull(event: String, write: suspend () -> Unit): SharedStore.CreateResult {
    val org = bootstrappedOrgId ?: return SharedStore.CreateResult.Error(t("No shop is open."))
    try {
        write()
        cloud.emitOrgEvent(org, deviceId, event)
    } catch (e: Throwable) {
        return SharedStore.CreateResult.Error(humanize(e, t("TellaTo couldn't save that change.")))
    }
    pullSnapshot(org)
    return SharedStore.CreateResult.Success
}
