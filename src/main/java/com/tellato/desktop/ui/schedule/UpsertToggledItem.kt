package com.tellato.desktop.ui.schedule

import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFScheduledMaintItem
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.upsertScheduledMaintenanceItem

/**
 * Saves the toggled [toggled] item into the scheduled maintenance items of [plane].
 */
internal class UpsertToggledItem(
    private val plane: HFPlane,
    private val toggled: HFScheduledMaintItem,
) {
    /**
     * Goes through the same upsert call as newly added items. Only plane.id is sent, not the whole
     * plane.
     */
    suspend operator fun invoke(): SharedStore.CreateResult =
        SharedStore.upsertScheduledMaintenanceItem(plane.id, toggled)
}
