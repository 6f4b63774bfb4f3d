package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFUserProfile
import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.data.cloud.GuidedRunStarter

/** Start a walkthrough run for the work log. Returns the new run id and an error
 *  message; either may be null. */
internal suspend fun startGuidedRun(
    orgId: String,
    wl: HFWorkLog,
    me: HFUserProfile?,
): Pair<String?, String?> =
    GuidedRunStarter.start(
        orgId = orgId,
        workLogId = wl.id,
        planeId = wl.planeId,
        title = wl.title,
        actorId = me?.authUserId,
        actorName = me?.displayName,
    )
