package com.tellato.desktop.data

/** Permanently removes a maintenance item in the cloud, then broadcasts an
 *  "equipment_saved" event (best effort) and pulls a snapshot so other
 *  devices pick up the removal. */
suspend fun SharedStore.deleteMaintenanceItemSync(id: String, orgId: String) {
    cloud.deleteMaintenanceItem(id)
    // This reuses the "equipment_saved" event name. A failed broadcast is ignored.
    runCatching { cloud.emitOrgEvent(orgId, deviceId, "equipment_saved") }
    pullSnapshot(orgId)
}
