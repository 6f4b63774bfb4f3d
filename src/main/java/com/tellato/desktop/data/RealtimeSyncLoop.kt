package com.tellato.desktop.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Keeps the live event stream for [RealtimeEventCollector] open forever. A stream that ends
 * normally is collected again at once; a failed one is re-established on an escalating
 * backoff (5 s → 60 s cap) while a status message is shown.
 */
internal suspend fun runRealtimeSync(orgId: String) {
    // Reconnect backoff: doubles after each failure up to the cap and is reset by the
    // collector whenever an event is delivered.
    val retryDelay = AtomicLong(RECONNECT_DELAY_MS)
    while (true) {
        try {
            SharedStore.cloud.orgEventFlow(orgId, SharedStore.deviceId)
                .collect(RealtimeEventCollector(retryDelay, orgId))
        } catch (e: Throwable) {
            SharedStore._state.update {
                it.copy(statusMessage = "Sync disconnected — retrying…")
            }
            delay(retryDelay.get())
            // The delay doubles after each wait, so failures in a row wait 5, 10, 20, 40, then 60
            // s each time.
            retryDelay.set((retryDelay.get() * 2).coerceAtMost(RECONNECT_MAX_DELAY_MS))
            // Cleared before reconnecting, so the message shows only during the wait.
            SharedStore._state.update { it.copy(statusMessage = null) }
        }
    }
}

/**
 * The first wait, which the collector writes back on each delivered event.
 */
internal const val RECONNECT_DELAY_MS = 5_000L
private const val RECONNECT_MAX_DELAY_MS = 60_000L
