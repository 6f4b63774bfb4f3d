package com.tellato.desktop.data.cloud

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Each round waits two minutes, sweeps, then waits out the rest of the day.
private suspend fun CoroutineScope.runDailySweep(orgId: String) {
    while (true) {
        delay(120_000)
        try {
            ManualEmbeddingFiller.sweep(orgId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            System.err.println("AI search daily check failed: ${e.message}")
        }
        // Together with the first delay: 120,000 + 86,280,000 = 86,400,000 ms, 24 hours per round
        // plus sweep time.
        delay(86_280_000)
    }
}
