package com.tellato.desktop.data

import kotlinx.coroutines.launch

/** Remove an equipment photo — drops its reference then tries to delete the file (best-effort). */
fun SharedStore.removeEquipmentPhoto(equipmentId: String, path: String, orgId: String) {
    scope.launch {
        // A failed reference change skips the rest; the file delete is best-effort, so the event and
        // refresh run after it fails.
        runCatching {
            cloud.changeEquipmentAttachments(equipmentId) { photos, docs -> photos.filterNot { it == path } to docs }
            runCatching { cloud.deleteEquipmentDocFile(path) }
            equipmentSaved(orgId)
        }
    }
}
