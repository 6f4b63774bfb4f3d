/*
 * Pulls an organization's equipment list from the cloud, returning null if the call throws.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFEquipment

internal suspend fun fetchEquipment(orgId: String): List<HFEquipment>? =
    runCatching { SharedStore.cloud.fetchEquipment(orgId) }.getOrNull()
