package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.LogbookCloud
import kotlinx.coroutines.CancellationException

/** Loads every logbook entry for the org; null when they couldn't be loaded (a cancel goes on up). */
internal suspend fun loadLogbookEntries(orgId: String): List<HFLogbookEntry>? =
    runCatching { LogbookCloud.fetchEntries(orgId) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
