package com.tellato.desktop.data

/** Fetch user profiles, or null on failure. */
internal suspend fun fetchUsers(orgId: String) = try {
    SharedStore.cloud.fetchUserProfiles(orgId)
} catch (_: Throwable) {
    // The error itself is discarded, so callers must treat null as failure.
    null
}
