/*
 * Asks the cloud service to triage one draft and stores the result in the map under idx, then sets
 * triagingIdx to -1. The aircraft type comes from the first plane whose tail number equals the
 * current tail text.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.tellato.core.model.HFPlane
import com.tellato.data.SquawkTriageResult
import com.tellato.desktop.data.cloud.HFCloudSyncService

internal suspend fun triageSquawkDraft(
    planes: List<HFPlane>,
    triageResults: SnapshotStateMap<Int, SquawkTriageResult>,
    idx: Int,
    planeTail: MutableState<String>,
    triageCloud: HFCloudSyncService,
    draft: SquawkDraftEntry,
    triagingIdx: MutableState<Int>,
) {
    val plane = planes.firstOrNull { it.tailNumber == planeTail.value }
    val acType = plane?.aircraftType
    // Any thrown exception gives null, so the map entry for idx keeps its old value.
    val result = runCatching {
        triageCloud.squawkTriage(
            description = draft.title,
            notes = draft.notes.ifBlank { null },
            aircraftCodes = null,
            tail = planeTail.value.ifBlank { null },
            aircraftType = acType,
        )
    }.getOrNull()
    if (result != null) triageResults[idx] = result
    // Reset whether or not triage produced a result.
    triagingIdx.value = -1
}
