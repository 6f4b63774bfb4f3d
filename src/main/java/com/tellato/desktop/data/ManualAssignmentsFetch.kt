/*
 * Fetches manual assignment rows from the cloud store; any thrown error gives null.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.ManualPlaneAssignmentRow

internal suspend fun fetchManualAssignments(orgId: String): List<ManualPlaneAssignmentRow>? =
    runCatching { SharedStore.cloud.fetchManualAssignments(orgId) }.getOrNull()
