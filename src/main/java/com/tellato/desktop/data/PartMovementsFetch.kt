package com.tellato.desktop.data

import com.tellato.core.model.HFPartMovement

/** Part movements; the fetch is told whether the current user is an admin.
 *  Null on read failure. */
suspend fun fetchPartMovements(orgId: String): List<HFPartMovement>? = runCatching {
    // Admin status is read at call time, and a failure here also yields null.
    val isAdmin = AuthManager.state.value.isAdmin
    SharedStore.cloud.fetchPartMovements(orgId, isAdmin)
}.getOrNull()
