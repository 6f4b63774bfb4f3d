/*
 * Wraps removal of one equipment photo as a no-argument callback, so a click handler can delete
 * that photo by its path.
 */
package com.tellato.desktop.ui.equipment

import com.tellato.core.model.HFEquipment
import com.tellato.desktop.data.SharedStore

internal class RemoveEquipmentPhotoAction(private val eq: HFEquipment, private val path: String) : () -> Unit {
    override fun invoke() {
        SharedStore.removeEquipmentPhoto(eq.id, path)
    }
}
