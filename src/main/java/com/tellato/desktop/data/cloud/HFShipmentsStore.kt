package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFShipment
import com.tellato.data.HFWriteRefused
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Process-wide cache of the org's shipment trackers. Fetching, adding,
 * refreshing off a carrier and closing a tracker all live in HFCloudSyncService.
 */
object HFShipmentsStore {
    private val _rows = MutableStateFlow<List<HFShipment>>(emptyList())
    val rows: StateFlow<List<HFShipment>> = _rows
    private val _orgId = MutableStateFlow<String?>(null)
    val orgId: StateFlow<String?> = _orgId

    /** True when the last carrier refresh reported live tracking is off. */
    val liveStatusOff = MutableStateFlow(false)
    /** True once the user dismisses the carrier notice. */
    val liveNoticeDismissed = MutableStateFlow(false)

    private fun cloud() = HFCloudSyncService()

    private val mutex = Mutex()
    // Debounce keyed on (org, revision).
    private var lastKey: Pair<String, Long>? = null
    private var lastAt = 0L

    /** Fetch the org's shipments from the server. Returns null on success (or
     * when skipped by the 2 s debounce) or an error string; `force` bypasses
     * the debounce. */
    suspend fun reload(orgId: String, rev: Long = -1, force: Boolean = false): String? = mutex.withLock {
        val key = orgId to rev
        val now = System.currentTimeMillis()
        // Skips only a repeat of the same org and rev within 2000 ms. lastKey is set only after a
        // successful fetch, so a failed fetch is never debounced. Calls that omit rev all share -1
        // and debounce each other.
        if (!force && key == lastKey && now - lastAt < 2_000) return null
        try {
            val fetched = cloud().fetchShipments(orgId)
            // Keep only rows belonging to this org.
            _rows.value = fetched.filter { it.orgId == orgId }
            // orgId changes only with a successful fetch, so it always matches the org of rows.
            _orgId.value = orgId
            lastKey = key; lastAt = now
            null
        } catch (e: Throwable) {
            System.err.println("[shipments] fetch failed: ${e.message}")
            t("Couldn't load shipments. Check your connection and try again.")
        }
    }

    suspend fun add(
        orgId: String, direction: String, carrier: String, trackingNumber: String,
        description: String, counterparty: String, partRequestId: String?,
        partMovementId: String?, planeId: String?, createdByName: String,
    ): String? = try {
        val saved = cloud().addShipment(
            orgId, direction, carrier, trackingNumber.trim(), description.trim(),
            counterparty.trim(), partRequestId, partMovementId, planeId, createdByName,
        )
        // Rows change before the announce, so listeners read the new list.
        mirror(saved); hfAnnounce("shipments_changed"); null
    } catch (e: Throwable) { message(e) }

    /** Sets the status to delivered by hand. */
    suspend fun markDelivered(id: String): String? = patch(id, status = "delivered")

    /** Archives a tracker and drops it from the list. */
    suspend fun archive(id: String): String? = patch(id, isArchived = true)

    /** Deletes a tracker; a refused delete gets its own message. */
    suspend fun delete(id: String): String? = try {
        cloud().deleteShipment(id)
        _rows.value = _rows.value.filterNot { it.id == id }
        hfAnnounce("shipments_changed"); null
    } catch (e: Throwable) {
        if (e is HFWriteRefused) t("That wasn't deleted. Only the person who added it, a lead or an admin can delete a shipment.")
        else message(e)
    }

    /** Asks the carrier for live status, then force-reloads. Success carries
     *  whether live tracking is on. */
    suspend fun refreshFromCarrier(orgId: String): Result<Boolean> = try {
        val live = cloud().refreshShipments(orgId)
        liveStatusOff.value = !live
        // force skips the debounce so carrier results show at once. liveStatusOff is already set
        // by now, and a failed reload still fails the whole refresh.
        reload(orgId, force = true)
            ?.let { Result.failure(IllegalStateException(it)) }
            ?: Result.success(live)
    } catch (e: Throwable) {
        System.err.println("[shipments] refresh failed: ${e.message}")
        Result.failure(IllegalStateException(t("Couldn't reach the carrier just now. Try again in a minute.")))
    }

    private suspend fun patch(id: String, status: String? = null, isArchived: Boolean? = null): String? = try {
        val saved = cloud().updateShipment(id, status, isArchived)
        // An archived row leaves the list immediately.
        if (saved.isArchived) _rows.value = _rows.value.filterNot { it.id == id }
        else mirror(saved)
        hfAnnounce("shipments_changed"); null
    } catch (e: Throwable) { message(e) }

    private fun mirror(saved: HFShipment) {
        // Puts the saved row first and drops any older copy with the same id, so a row appears
        // once and the latest write sits at the top.
        _rows.value = listOf(saved) + _rows.value.filterNot { it.id == saved.id }
    }

    private fun message(e: Throwable): String {
        val raw = e.message ?: ""
        System.err.println("[shipments] write failed: $raw")
        return when {
            // Duplicate tracking number (unique violation in the database).
            raw.contains("23505") || raw.contains("duplicate key", ignoreCase = true) ||
                raw.contains("hf_shipments_one_per_number") ->
                t("You're already tracking that number.")
            e is HFWriteRefused -> t("That didn't save. You may not have permission to change this shipment.")
            else -> t("That didn't save. Check your connection and try again.")
        }
    }
}
