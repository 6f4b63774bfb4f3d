/*
 * Sends up to 120 time entries to the cloud anomaly check and stores the returned flags in Compose
 * state.
 */
package com.tellato.desktop.ui.time

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFTimeEntry
import com.tellato.data.HoursAnomalyEntry
import com.tellato.data.HoursFlag
import com.tellato.desktop.data.cloud.HFCloudSyncService

/** Loads anomaly flags from the cloud service for the current entry window. */
internal suspend fun loadAnomalyFlags(
    entries: List<HFTimeEntry>,
    anomalyFlags: MutableState<List<HoursFlag>>,
    anomCloud: HFCloudSyncService,
) {
    // Fewer than two entries clear the flags without calling the service.
    if (entries.size < 2) { anomalyFlags.value = emptyList(); return }
    val summary = entries.take(120).map {
        HoursAnomalyEntry(it.id, it.userName, it.entryDate, it.minutesWorked, it.notes)
    }
    // Any thrown error yields an empty list instead.
    anomalyFlags.value = runCatching { anomCloud.hoursAnomalies(summary) }.getOrElse { emptyList() }
}
