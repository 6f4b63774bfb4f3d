package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.LogbookCloud

/** Loads every logbook entry for the org; any failure degrades to an empty list. */
internal suspend fun loadLogbookEntries(orgId: String): List<HFLogbookEntry> =
    runCatching { LogbookCloud.fetchEntries(orgId) }
        .getOrDefault(emptyList())
