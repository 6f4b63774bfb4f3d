package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.HFCloudSyncService

/**
 * The QuickBooks-Online connection status for this org, as reported by the
 * cloud service. Failures are not caught here.
 */
internal suspend fun pullQboConnection(): HFCloudSyncService.QBOConnection? =
    SharedStore.cloud.quickBooksStatus()
