/*
 * Pulls an organization's equipment service log entries from the cloud; null means the call threw.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFEquipmentServiceEntry

internal suspend fun fetchEquipmentServiceLog(orgId: String): List<HFEquipmentServiceEntry>? =
    runCatching { SharedStore.cloud.fetchEquipmentServiceLog(orgId) }.getOrNull()
