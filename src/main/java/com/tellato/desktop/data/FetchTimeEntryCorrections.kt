package com.tellato.desktop.data

/** Fetch correction requests, or null on failure. */
internal suspend fun fetchTimeEntryCorrections(orgId: String) = try {
    SharedStore.cloud.fetchTimeEntryCorrections(orgId)
} catch (_: Throwable) {
    // Any Throwable, including coroutine cancellation, becomes null, so callers cannot tell why it
    // failed.
    null
}
