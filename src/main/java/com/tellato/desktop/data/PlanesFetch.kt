package com.tellato.desktop.data

import com.tellato.core.model.HFPlane

/** Planes. Null on read failure. */
suspend fun fetchPlanes(orgId: String): List<HFPlane>? = runCatching {
    // Cancellation is caught here too and returned as null rather than rethrown.
    SharedStore.cloud.fetchPlanes(orgId)
}.getOrNull()
