package com.tellato.desktop.data

/** Billed source ids of the org, or null on cloud error. */
suspend fun fetchBilledSourceIds(orgId: String): Set<String>? =
    runCatching { SharedStore.cloud.fetchBilledSourceIds(orgId) }.getOrNull()
