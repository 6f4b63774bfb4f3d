/*
 * Loads an organization's work orders from the cloud store, giving null whenever anything is
 * thrown.
 */
package com.tellato.desktop.data

internal suspend fun fetchWorkOrders(orgId: String) = try {
    SharedStore.cloud.fetchWorkOrders(orgId)
} catch (_: Throwable) {
    null
}
