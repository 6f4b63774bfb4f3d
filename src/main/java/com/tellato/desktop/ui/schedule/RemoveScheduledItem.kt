/*
 * Holds a plane and one of its items so that a later suspend call can ask SharedStore to delete
 * that item.
 */
package com.tellato.desktop.ui.schedule

import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFScheduledMaintItem
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.removeScheduledMaintenanceItem

/**
 * Removes [item] from the scheduled maintenance items of [plane].
 */
internal class RemoveScheduledItem(
    private val plane: HFPlane,
    private val item: HFScheduledMaintItem,
) {
    /**
     * Only the plane id and item id reach SharedStore, and its CreateResult is returned unchanged.
     */
    suspend operator fun invoke(): SharedStore.CreateResult =
        SharedStore.removeScheduledMaintenanceItem(plane.id, item.id)
}
