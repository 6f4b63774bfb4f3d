/*
 * Reads and writes shop locations and tool custody records in Supabase through its postgrest
 * client. Reads filter by org or tool, decode rows and convert them to models. Writes insert one
 * row, ask for it back, and return null on success or a user-facing message otherwise; exceptions
 * become messages instead of being thrown. Each confirmed write calls hfAnnounce with
 * "equipment_custody_changed".
 */
package com.tellato.desktop.data.cloud

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

/**
 * Supabase access for shop locations, the per-org current-custody map,
 * per-tool custody history, and recording custody changes.
 */
object EquipmentCustodyCloud {
    /**
     * A getter, so the provider's current client is read on every call rather than captured once.
     */
    private val client get() = SupabaseClientProvider.client

    suspend fun fetchLocations(orgId: String): List<HFShopLocation> {
        val response = client.postgrest.from("hf_shop_locations")
            .select(Columns.ALL) {
                filter { eq("org_id", orgId) }
            }
        // Sorts by sortOrder first; ties fall back to the lowercased name, so "bay" and "Bay"
        // compare equal.
        return response.decodeList<ShopLocationRow>()
            .map { it.toModel() }
            .sortedWith(compareBy({ it.sortOrder }, { it.name.lowercase() }))
    }

    suspend fun fetchCurrentCustody(orgId: String): Map<String, HFEquipmentCustody> {
        val response = client.postgrest.from("hf_equipment_current_custody")
            .select(Columns.ALL) {
                filter { eq("org_id", orgId) }
            }
        return response.decodeList<CurrentCustodyRow>()
            .mapNotNull { it.toModel() }
            .associateBy { it.equipmentId }
    }

    /** Latest-first custody trail for one tool. */
    suspend fun fetchHistory(equipmentId: String, limit: Long = 25): List<HFEquipmentCustody> {
        val response = client.postgrest.from("hf_equipment_custody")
            .select(Columns.ALL) {
                filter { eq("equipment_id", equipmentId) }
                order("at", Order.DESCENDING)
                limit(count = limit)
            }
        // History rows are decoded with the same row class as the current-custody view.
        return response.decodeList<CurrentCustodyRow>().mapNotNull { it.toModel() }
    }

    suspend fun record(
        orgId: String,
        equipmentId: String,
        action: HFCustodyAction,
        actorUserId: String,
        actorName: String,
        locationId: String? = null,
        locationName: String = "",
        sourceDevice: String? = null,
        notes: String? = null,
        planeId: String? = null,
        planeTailNumber: String? = null
    ): String? {
        return try {
            // Blank or whitespace-only notes and tail numbers are stored as null, not as empty
            // text.
            val nonBlankNotes = notes?.takeIf { it.isNotBlank() }
            val nonBlankTail = planeTailNumber?.takeIf { it.isNotBlank() }
            val row = CustodyInsertRow(
                org_id = orgId,
                equipment_id = equipmentId,
                action = action.raw,
                actor_user_id = actorUserId,
                actor_name = actorName,
                location_id = locationId,
                location_name = locationName,
                source_device = sourceDevice,
                notes = nonBlankNotes,
                plane_id = planeId,
                plane_tail_number = nonBlankTail
            )
            val inserted = client.postgrest.from("hf_equipment_custody")
                .insert(listOf(row)) { select() }
                .decodeList<IdRow>()
            // An insert that succeeds but returns no rows is treated as a refused write, not as an
            // error.
            if (inserted.isEmpty()) {
                "That didn't save. You may not have permission to move this shop's tools."
            } else {
                // Announced only after a row came back, so listeners never refresh for a write
                // that did not land.
                hfAnnounce("equipment_custody_changed")
                null
            }
        } catch (e: Throwable) {
            e.hfCustodyMessage()
        }
    }

    suspend fun createLocation(orgId: String, name: String, kind: String = "hangar"): String? {
        return try {
            val clean = name.trim()
            // This early return leaves from inside the try, so an empty name never reaches the
            // server.
            if (clean.isEmpty()) return "Give the location a name."
            val row = mapOf(
                "org_id" to orgId,
                "name" to clean,
                "kind" to kind
            )
            val inserted = client.postgrest.from("hf_shop_locations")
                .insert(listOf(row)) { select() }
                .decodeList<IdRow>()
            if (inserted.isEmpty()) {
                "That location wasn't added — only an admin can change the shop's locations."
            } else {
                hfAnnounce("equipment_custody_changed")
                null
            }
        } catch (t: Throwable) {
            val raw = t.message.orEmpty()
            // Any error text containing "unique", in any case, is read as a duplicate location
            // name.
            if (raw.contains("unique", true)) {
                "There's already a location called that."
            } else {
                t.hfCustodyMessage()
            }
        }
    }
}
