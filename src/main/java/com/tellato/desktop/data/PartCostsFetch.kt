package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFPartCost

/** Part costs. Null on read failure. */
suspend fun fetchPartCosts(orgId: String): List<HFPartCost>? = runCatching {
    // Null means the read failed; an empty list means there are no part costs.
    SharedStore.cloud.fetchPartCosts(orgId)
}.getOrNull()
