/*
 * Pulls an organization's employee pay records from the cloud; null means the call threw.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFEmployeePay

internal suspend fun fetchEmployeePay(orgId: String): List<HFEmployeePay>? =
    runCatching { SharedStore.cloud.fetchEmployeePay(orgId) }.getOrNull()
