package com.tellato.desktop.ui.worklogs

import com.tellato.desktop.data.cloud.GuidedRunCloud
import com.tellato.desktop.data.cloud.HFGuidedRun

internal suspend fun fetchGuidedRunById(orgId: String, runId: String): HFGuidedRun? {
    // A failed fetch is treated as no runs.
    val all = runCatching { GuidedRunCloud.fetch(orgId) }.getOrElse { emptyList() }
    // Null covers both a missing id and a failed fetch.
    return all.firstOrNull { it.id == runId }
}
