package com.tellato.desktop.data

/** Deletes a part location in the cloud, broadcasts the deletion (best
 *  effort) and pulls a snapshot so other devices learn of it. A failed cloud
 *  delete propagates to the caller. */
suspend fun SharedStore.deletePartLocationSync(id: String, orgId: String) {
    cloud.deletePartLocation(id)
    // A broadcast failure is swallowed so the snapshot pull still runs.
    runCatching { cloud.emitOrgEvent(orgId, deviceId, "part_location_deleted") }
    pullSnapshot(orgId)
}
