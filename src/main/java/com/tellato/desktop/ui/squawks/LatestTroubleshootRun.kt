package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.cloud.HFTroubleshootRun
import com.tellato.desktop.data.cloud.TroubleshootCloud

/**
 * Latest troubleshoot run for a squawk, or null when there is none or it fails to load.
 */
internal suspend fun latestTroubleshootRun(orgId: String, squawk: HFSquawk): HFTroubleshootRun? =
    runCatching { TroubleshootCloud.latestForSquawk(orgId, squawk.id) }.getOrNull()
