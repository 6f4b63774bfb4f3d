package com.tellato.desktop.data

import com.tellato.core.model.HFSquawk

/**
 * Org-wide squawks, or null on failure. An empty list is a successful result
 * and is returned as-is.
 */
internal suspend fun fetchSquawks(orgId: String): List<HFSquawk>? =
    runCatching { SharedStore.cloud.fetchSquawks(orgId) }.getOrNull()
