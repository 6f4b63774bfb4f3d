/*
 * Loads an organization's time-off requests from the cloud store, giving null whenever anything is
 * thrown.
 */
package com.tellato.desktop.data

internal suspend fun fetchTimeOffRequests(orgId: String) = try {
    SharedStore.cloud.fetchTimeOffRequests(orgId)
} catch (_: Throwable) {
    null
}
