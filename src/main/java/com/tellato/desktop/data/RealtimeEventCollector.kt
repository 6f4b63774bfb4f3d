package com.tellato.desktop.data

import com.tellato.data.OrgEvent
import com.tellato.desktop.data.cloud.HFFeatureEvents
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects realtime org events for [SharedStore.startRealtime] and dispatches them by type:
 * `equipment_custody_changed` → [SharedStore.refreshEquipmentCustody];
 * `part_usage_changed` → reloads the part locations; feature event types consumed by
 * [HFFeatureEvents] → ignored; any other type → [SharedStore.pullSnapshot].
 */
internal class RealtimeEventCollector(
    private val retryDelay: AtomicLong,
    private val orgId: String,
) : FlowCollector<OrgEvent> {
    override suspend fun emit(ev: OrgEvent) {
        // A delivered event proves the stream is healthy, so the reconnect backoff is reset.
        retryDelay.set(RECONNECT_DELAY_MS)
        // Custody and part-usage events refresh only their own slice; any other type pulls a full
        // snapshot only when HFFeatureEvents.consume returns false.
        when (ev.eventType) {
            "equipment_custody_changed" -> {
                // The consume result is ignored, so the custody refresh always runs for this event
                // type.
                HFFeatureEvents.consume(ev.eventType)
                SharedStore.refreshEquipmentCustody()
            }
            "part_usage_changed" -> {
                HFFeatureEvents.consume(ev.eventType)
                // A failed read keeps the previous part locations.
                val rows = runCatching { SharedStore.cloud.fetchPartLocations(orgId) }.getOrNull()
                // update replaces only partLocations, applied atomically against concurrent writes
                // to the state.
                if (rows != null) SharedStore._state.update { it.copy(partLocations = rows) }
            }
            else -> if (!HFFeatureEvents.consume(ev.eventType)) SharedStore.pullSnapshot(orgId)
        }
    }
}
