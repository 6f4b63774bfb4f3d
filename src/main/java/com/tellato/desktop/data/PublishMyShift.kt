package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import io.github.jan.supabase.auth.auth

/** Write the active shift row to the cloud table. */
suspend fun publishMyShift(shift: ActiveShift, orgId: String, event: String?) {
    // Only publish when we have a real authed user — otherwise silently skip.
    val authUserId = try {
        SupabaseClientProvider.client.auth.currentUserOrNull()?.id ?: return
    } catch (_: Throwable) { return }
    // Any cloud failure is swallowed, so the shift stays unconfirmed and no event is emitted.
    try {
        val row = ActiveShiftRules.rowFor(shift, authUserId, orgId)
        SharedStore.cloud.upsertActiveShift(row)
        // The upsert succeeded, so the shift can be marked as confirmed by the cloud.
        val current = SharedStore._activeShift.value
        // Matching on startedAt keeps a shift started since this publish began from being marked
        // confirmed.
        if (current != null && current.startedAt == shift.startedAt && !current.cloudConfirmed) {
            val confirmed = current.copy(cloudConfirmed = true)
            SharedStore._activeShift.value = confirmed
            ShiftPersistence.save(confirmed)
        }
        if (event != null) {
            SharedStore.cloud.emitOrgEvent(
                orgId = orgId,
                deviceId = SharedStore.deviceId,
                eventType = event
            )
        }
    } catch (_: Throwable) { }
}
