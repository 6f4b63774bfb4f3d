package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFCloseoutIssue
import com.tellato.desktop.data.cloud.PartReleaseCloud

// Fetches the closeout issues for this work order.
internal suspend fun closeoutIssues(workOrderId: String): List<HFCloseoutIssue> =
    PartReleaseCloud.closeout(workOrderId)
