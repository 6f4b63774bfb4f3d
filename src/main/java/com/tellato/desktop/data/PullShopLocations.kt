package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.EquipmentCustodyCloud
import com.tellato.desktop.data.cloud.HFShopLocation

/**
 * Shop locations for the org, or null on failure.
 */
internal suspend fun fetchShopLocations(orgId: String): List<HFShopLocation>? =
    runCatching { EquipmentCustodyCloud.fetchLocations(orgId) }
        .getOrNull()
