package com.tellato.desktop.data

import com.tellato.core.model.HFEquipmentDoc
import kotlinx.coroutines.launch

/** Remove an equipment document — drops its reference then tries to delete the file (best-effort). */
fun SharedStore.removeEquipmentDoc(equipmentId: String, doc: HFEquipmentDoc, orgId: String) {
    scope.launch {
        runCatching {
            // Reference goes first, so a failed file delete leaves an orphan file, never an
            // attachment pointing at nothing.
            cloud.changeEquipmentAttachments(equipmentId) { photos, docs -> photos to docs.filterNot { it.path == doc.path } }
            // The file delete is best-effort: the event and refresh run after it fails.
            runCatching { cloud.deleteEquipmentDocFile(doc.path) }
            equipmentSaved(orgId)
        }
    }
}
