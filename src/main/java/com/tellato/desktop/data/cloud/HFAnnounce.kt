package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.SharedStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Fire an org event for the signed-in org; failures are ignored. */
fun hfAnnounce(eventType: String) {
    // Nothing is launched without a signed-in org.
    val oid = AuthManager.state.value.orgId ?: return
    // A fresh IO scope lets the caller return immediately.
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { HFCloudSyncService().emitOrgEvent(oid, SharedStore.deviceIdentifier(), eventType) }
    }
}
