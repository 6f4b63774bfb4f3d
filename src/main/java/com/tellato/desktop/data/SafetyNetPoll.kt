package com.tellato.desktop.data

import kotlinx.coroutines.delay

/**
 * Fallback for events the realtime stream misses: every 60 s the client pulls a fresh
 * snapshot. A failed pull is ignored until the next tick.
 */
internal suspend fun runSafetyNetPoll(orgId: String) {
    while (true) {
        // Because the wait comes first, no pull runs at launch and the first comes after 60 s.
        delay(SAFETY_NET_POLL_MS)
        runCatching { SharedStore.pullSnapshot(orgId) }
    }
}

private const val SAFETY_NET_POLL_MS = 60_000L
