package com.tellato.desktop.data

/** Fetch time entries, or null on failure. */
internal suspend fun fetchTimeEntries(orgId: String) = try {
    // The current user's admin status is passed along with the org id.
    val isAdmin = AuthManager.state.value.isAdmin
    // Admin status is read from the current auth state on each call, so the fetch uses whoever is
    // signed in now.
    SharedStore.cloud.fetchTimeEntries(orgId, isAdmin)
} catch (_: Throwable) {
    null
}
