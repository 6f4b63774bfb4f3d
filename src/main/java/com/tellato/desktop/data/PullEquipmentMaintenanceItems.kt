/*
 * Pulls an organization's equipment maintenance items from the cloud; null means the call threw,
 * unlike an empty list.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFEquipmentMaintenanceItem

internal suspend fun fetchEquipmentMaintenanceItems(orgId: String): List<HFEquipmentMaintenanceItem>? =
    runCatching { SharedStore.cloud.fetchEquipmentMaintenanceItems(orgId) }.getOrNull()
