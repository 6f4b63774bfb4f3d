package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.data.cloud.HFCloudSyncService

/**
 * Records a disclaimer acknowledgment of type `manual_revision`.
 * Any failure is swallowed.
 */
suspend fun saveManualRevisionDisclaimer(
    cloud: HFCloudSyncService,
    orgId: String,
    userId: String,
    userName: String,
) {
    // Returns Unit either way, so callers cannot tell whether the acknowledgment was actually
    // stored.
    runCatching {
        cloud.recordDisclaimerAcknowledgment(
            orgId,
            userId,
            userName,
            "manual_revision",
        )
    }
}
