package com.tellato.desktop.data

import com.tellato.core.model.HFTask

/**
 * Org-wide tasks, or null on failure. An empty list is a successful result
 * and is returned as-is.
 */
internal suspend fun fetchTasks(orgId: String): List<HFTask>? =
    runCatching { SharedStore.cloud.fetchTasks(orgId) }.getOrNull()
