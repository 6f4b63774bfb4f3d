package com.tellato.desktop.ui.worklogs

import com.tellato.desktop.data.cloud.GuidedRunCloud
import com.tellato.desktop.data.cloud.HFGuidedRun

/** Abandon a run through GuidedRunCloud. Returns the error message, or null on
 *  success. */
internal suspend fun abandonGuidedRunError(run: HFGuidedRun): String? {
    // A non-null result stops the caller before any new run starts.
    return GuidedRunCloud.abandon(run)
}
