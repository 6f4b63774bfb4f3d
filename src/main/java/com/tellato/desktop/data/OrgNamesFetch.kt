package com.tellato.desktop.data

/** Org names, wrapped in a Result so a failed read reaches the caller as a failure. */
suspend fun fetchOrgNames(orgId: String): Result<Pair<String, String?>> = runCatching {
    // Any throwable, cancellation included, comes back as a failed Result and is never thrown.
    SharedStore.cloud.fetchOrgNames(orgId)
}
