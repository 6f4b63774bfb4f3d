package com.tellato.desktop.ui.schedule

import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFScheduledMaintItem
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.upsertScheduledMaintenanceItem

/**
 * Saves the newly [added] item into the scheduled maintenance items of [plane].
 */
internal class UpsertAddedItem(
    private val plane: HFPlane,
    private val added: HFScheduledMaintItem,
) {
    /**
     * Uses the same store call as toggled items, keyed by plane.id. The class name is the only
     * difference.
     */
    suspend operator fun invoke(): SharedStore.CreateResult =
        SharedStore.upsertScheduledMaintenanceItem(plane.id, added)
}
