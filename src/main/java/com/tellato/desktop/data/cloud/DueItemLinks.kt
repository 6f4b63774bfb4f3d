package com.tellato.desktop.data.cloud

import com.tellato.data.HFMaintenanceLinkSummary

/**
 * Thin desktop wrapper over [HFCloudSyncService.linkMaintenanceItems]: links a
 * plane's due items to its maintenance history and returns the link summary.
 */
object DueItemLinks {

    /**
     * A fresh HFCloudSyncService is built on every call.
     */
    suspend fun link(planeId: String): HFMaintenanceLinkSummary =
        HFCloudSyncService().linkMaintenanceItems(planeId)
}
