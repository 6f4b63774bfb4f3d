package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFInvoice

/** Fetch invoices, returning null on failure. */
internal suspend fun fetchInvoices(orgId: String): List<HFInvoice>? =
    runCatching { SharedStore.cloud.fetchInvoices(orgId) }.getOrNull()
