package com.tellato.desktop.data

/**
 * Manual-reference usage counts for the org, or null only on failure. An empty
 * map is a successful result and is returned as-is.
 */
internal suspend fun fetchRefCounts(orgId: String): Map<String, Int>? =
    runCatching { SharedStore.cloud.fetchManualReferenceCounts(orgId) }.getOrNull()
