/*
 * Uploads a picked file's bytes as a "doc" attachment on the equipment record, then clears the
 * caller's busy flag.
 */
package com.tellato.desktop.ui.equipment

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFEquipment
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.attachEquipmentDoc
import java.io.File

internal suspend fun attachEquipmentDocument(eq: HFEquipment, f: File, busy: MutableState<Boolean>) {
    // The content type is chosen by contentTypeFor from the file name alone.
    SharedStore.attachEquipmentDoc(eq.id, f.readBytes(), f.name, contentTypeFor(f.name), "doc")
    busy.value = false
}
