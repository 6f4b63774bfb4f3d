package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.EquipmentCustodyCloud
import com.tellato.desktop.data.cloud.HFEquipmentCustody

/**
 * Pull the current-custody map from the cloud.
 *
 * Returns null if the fetch fails.
 */
internal suspend fun fetchEquipmentCustody(orgId: String): Map<String, HFEquipmentCustody>? =
    runCatching { EquipmentCustodyCloud.fetchCurrentCustody(orgId) }.getOrNull()
