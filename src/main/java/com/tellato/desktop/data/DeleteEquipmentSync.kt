package com.tellato.desktop.data

/** Permanently deletes an equipment item in the cloud, logs the deletion,
 *  broadcasts it to other devices (best effort) and then pulls a fresh
 *  snapshot. A failed cloud delete propagates to the caller. */
suspend fun SharedStore.deleteEquipmentSync(id: String, orgId: String, name: String) {
    cloud.deleteEquipment(id)
    logAudit("equipment", id, "deleted", "Deleted equipment \"$name\"")
    // A failed broadcast is swallowed, so the delete still stands and the snapshot still runs.
    runCatching { cloud.emitOrgEvent(orgId, deviceId, "equipment_deleted") }
    pullSnapshot(orgId)
}
