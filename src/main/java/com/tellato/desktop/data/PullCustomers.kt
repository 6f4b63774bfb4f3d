/*
 * Pulls an organization's customers from the cloud, returning null if the call throws.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFCustomer

internal suspend fun fetchCustomers(orgId: String): List<HFCustomer>? =
    runCatching { SharedStore.cloud.fetchCustomers(orgId) }.getOrNull()
