package com.tellato.desktop.data

import kotlinx.coroutines.launch

/** Remove an equipment photo — drops its reference then tries to delete the file (best-effort). */
fun SharedStore.removeEquipmentPhoto(equipmentId: String, path: String, orgId: String) {
    scope.launch {
        // Any failure is silently discarded, and every later step, including the org event and the
        // snapshot refresh, is skipped.
        runCatching {
            cloud.changeEquipmentAttachments(equipmentId) { photos, docs -> photos.filterNot { it == path } to docs }
            cloud.deleteEquipmentDocFile(path)
            cloud.emitOrgEvent(orgId, deviceId, "equipment_saved")
            pullSnapshot(orgId)
        }
    }
}
