package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.EquipmentCustodyCloud
import com.tellato.desktop.data.cloud.HFEquipmentCustody

/**
 * Pull the current-custody map from the cloud.
 *
 * Returns null if the fetch fails.
 */
@Suppress("unused")
private suspend fun pullEquipmentCustody(orgId: String): Map<String, HFEquipmentCustody>? =
    runCatching { EquipmentCustodyCloud.fetchCurrentCustody(orgId) }.getOrNull()
