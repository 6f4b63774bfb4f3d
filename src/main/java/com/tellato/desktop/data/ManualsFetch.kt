package com.tellato.desktop.data

import com.tellato.core.model.HFManual

/** Manuals. Null on read failure. */
suspend fun fetchManuals(orgId: String): List<HFManual>? = runCatching {
    // Any throwable, cancellation included, becomes null; callers never see the cause.
    SharedStore.cloud.fetchManuals(orgId)
}.getOrNull()
