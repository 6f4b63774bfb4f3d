package com.tellato.desktop.data

import com.tellato.core.model.HFCalendarEvent

/** Calendar events of the org, or null on cloud error. */
suspend fun fetchCalendarEvents(orgId: String): List<HFCalendarEvent>? =
    runCatching { SharedStore.cloud.fetchCalendarEvents(orgId) }.getOrNull()
