package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.HFCloudSyncService

/** The org's sales-tax settings. A successful [Result] carries the fetched
 *  value; a failed one means the fetch threw, so the caller can tell a failure
 *  apart from a missing value. */
internal suspend fun fetchSalesTax(orgId: String): Result<HFCloudSyncService.OrgSalesTax?> =
    runCatching { SharedStore.cloud.fetchOrgSalesTax(orgId) }
