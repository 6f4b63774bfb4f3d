package com.tellato.desktop.data

import com.tellato.core.model.HFPartLocation

/** Part locations. Null on read failure. */
suspend fun fetchPartLocations(orgId: String): List<HFPartLocation>? = runCatching {
    // Any throwable, including cancellation, is swallowed here and turned into null.
    SharedStore.cloud.fetchPartLocations(orgId)
}.getOrNull()
