/*
 * Uploads a picked photo file for the equipment, puts any store error message into photoError,
 * then clears the busy flag.
 */
package com.tellato.desktop.ui.equipment

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFEquipment
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.addEquipmentPhoto
import java.io.File

internal suspend fun uploadEquipmentPhoto(eq: HFEquipment, f: File, photoError: MutableState<String?>, busy: MutableState<Boolean>) {
    // Non-error results leave photoError untouched, so any earlier message remains.
    when (val r = SharedStore.addEquipmentPhoto(eq.id, f)) {
        is SharedStore.CreateResult.Error -> photoError.value = r.message
        else -> Unit
    }
    busy.value = false
}
