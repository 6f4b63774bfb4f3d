/*
 * Loads an organization's work logs from the cloud store, giving null whenever anything is thrown.
 */
package com.tellato.desktop.data

internal suspend fun fetchWorkLogs(orgId: String) = try {
    SharedStore.cloud.fetchWorkLogs(orgId)
} catch (_: Throwable) {
    null
}
