package com.tellato.desktop.data.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.sweepClaimLoop(n: ManualEmbeddingFiller.Needing) {
    // Never exits by itself; the claim repeats every ten minutes until the coroutine is cancelled.
    while (true) {
        delay(600_000)
        try {
            ManualEmbeddingFiller.claim(n.manual_id, false)
        } catch (e: Throwable) {
            // ignored; the claim is tried again on the next round
        }
    }
}
