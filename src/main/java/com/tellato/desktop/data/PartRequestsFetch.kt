package com.tellato.desktop.data

import com.tellato.core.model.HFPartRequest

/** Part requests. Null on read failure. */
suspend fun fetchPartRequests(orgId: String): List<HFPartRequest>? = runCatching {
    // Null signals failure; an empty list is a successful read with no requests.
    SharedStore.cloud.fetchPartRequests(orgId)
}.getOrNull()
