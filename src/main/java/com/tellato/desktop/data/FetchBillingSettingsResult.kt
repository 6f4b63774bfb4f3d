package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFBillingSettings

/** Billing settings wrapped in a Result, so a cloud error stays visible to the caller. */
suspend fun fetchBillingSettings(orgId: String): Result<HFBillingSettings?> =
    runCatching { SharedStore.cloud.fetchBillingSettings(orgId) }
