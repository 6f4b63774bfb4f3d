package com.tellato.desktop.data.cloud

import kotlinx.coroutines.CoroutineScope

/**
 * Exceptions from claim, cancellation included, come back as a failed Result rather than being
 * thrown.
 */
private suspend fun CoroutineScope.sweepClaimResult(n: ManualEmbeddingFiller.Needing): Result<Boolean> = runCatching {
    ManualEmbeddingFiller.claim(n.manual_id, true)
}
