package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFActiveShiftRow

/** Active shifts of the org, or null on cloud error. */
suspend fun fetchActiveShifts(orgId: String): List<HFActiveShiftRow>? =
    runCatching { SharedStore.cloud.fetchActiveShifts(orgId) }.getOrNull()
