/*
 * Fetches maintenance items from the cloud store; any thrown error becomes null.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFMaintenanceItem

internal suspend fun fetchMaint(orgId: String): List<HFMaintenanceItem>? =
    runCatching { SharedStore.cloud.fetchMaintenanceItems(orgId) }.getOrNull()
