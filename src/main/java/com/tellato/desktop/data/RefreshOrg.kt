package com.tellato.desktop.data

/**
 * Re-pulls the org snapshot for [orgId].
 */
internal suspend fun refreshOrg(orgId: String) {
    // Any exception from the pull propagates to the caller uncaught.
    SharedStore.pullSnapshot(orgId)
}
