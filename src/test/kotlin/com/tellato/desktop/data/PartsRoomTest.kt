package com.tellato.desktop.data

import com.tellato.core.model.HFPartLocation
import com.tellato.core.model.HFPartRequest
import com.tellato.core.model.HFPartUsage
import com.tellato.desktop.data.cloud.HFShipmentsStore
import com.tellato.desktop.data.cloud.SupabaseClientProvider
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** CC Parts against the backend stand-in: the shelf, part requests and shipment trackers. */
class PartsRoomTest {
    private val org = AuthManagerTest.SEED_ORG

    private suspend fun signedIn() {
        AuthManager.signIn("lead@hangar.test", "hangarflow")
        // Waits up to 100 × 100 ms for the first snapshot.
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
    }

    /**
     * single() throws if the part isn't in the store.
     */
    private fun shelf(id: String) = SharedStore.state.value.partLocations.single { it.id == id }.quantity

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun useTakesFromTheShelfAndRefusesMoreThanItHolds() = runBlocking {
        signedIn()
        val part = HFPartLocation(UUID.randomUUID().toString(), partNumber = "UT-36", quantity = 5)
        assertEquals(SharedStore.CreateResult.Success, SharedStore.savePartLocation(part))
        var error: String? = null
        // The outcome is reported through the callback, and the returned job is joined so the
        // check sees the write: 5 − 2 = 3.
        SharedStore.usePartLocation(part.id, 2) { error = it }!!.join()
        assertEquals(3, shelf(part.id))
        // 7 is more than the 3 left, so the callback gets the refusal.
        SharedStore.usePartLocation(part.id, 7) { error = it }!!.join()
        assertEquals("Only 3 of UT-36 on the shelf.", error)
        assertEquals(3, shelf(part.id))
        // The server's row is unchanged too.
        assertEquals(3, SharedStore.cloud.fetchPartLocations(org).single { it.id == part.id }.quantity)
    }

    @Test
    fun anInstalledRequestDrawsTheShelfAndOneThatCantBeRecordedGoesBack() = runBlocking {
        signedIn()
        val part = HFPartLocation(UUID.randomUUID().toString(), partNumber = "BD-37", quantity = 5)
        SharedStore.savePartLocation(part)
        // The requested part differs from "BD-37" in case and a leading space, yet the install
        // below draws from that shelf.
        val req = HFPartRequest(UUID.randomUUID().toString(), title = "Brake disc", requestedPart = " bd-37", urgency = "urgentAOG")
        // savePartRequest returns null on success.
        assertNull(SharedStore.savePartRequest(req))
        val errors = mutableListOf<String>()
        suspend fun mark(id: String, status: String) {
            SharedStore.updatePartRequestStatus(id, status) { errors += it }
            // Waits up to 5 s while the status change is still in flight.
            repeat(50) { if (id in SharedStore.partRequestStatusInFlight) delay(100) }
        }
        // Applied in order; only "installed" draws from the shelf.
        for (status in listOf("ordered", "received", "installed")) mark(req.id, status)
        assertEquals(emptyList(), errors)
        // One unit drawn for the default quantity: 5 − 1 = 4.
        assertEquals(4, shelf(part.id))
        val used = SupabaseClientProvider.client.postgrest.from("hf_part_usages")
            .select { filter { eq("part_location_id", part.id) } }.decodeList<HFPartUsage>()
        // The install is recorded as a single usage of 1 on the job.
        assertEquals(listOf(1), used.map { it.quantity })
        assertEquals("installed", SharedStore.cloud.fetchPartRequests(org).single { it.id == req.id }.status)

        // Another device takes three off the shelf: the store still counts 4, the server 1.
        SharedStore.cloud.adjustPartLocationQuantity(part.id, -3)
        // Asks for 2 while the server holds 1.
        val two = req.copy(id = UUID.randomUUID().toString(), quantity = 2)
        SharedStore.savePartRequest(two)
        mark(two.id, "installed")
        // The shelf refusal is wrapped in a sentence saying the request wasn't marked installed.
        assertEquals(listOf("Not marked installed — the part couldn't be recorded on the job: Only 1 of BD-37 on the shelf."), errors)
        // The status goes back to "requested" both in the store and on the server.
        assertEquals("requested", SharedStore.state.value.partRequests.single { it.id == two.id }.status)
        assertEquals("requested", SharedStore.cloud.fetchPartRequests(org).single { it.id == two.id }.status)
    }

    @Test
    fun shipmentTrackersAddRefuseADuplicateAndFollowTheCarrier() = runBlocking {
        signedIn()
        val ups = "1Z999AA10123456784"
        // Wraps the suspend call so the local helper needn't suspend; null means added, else the
        // message.
        fun add(direction: String, carrier: String, number: String) =
            runBlocking { HFShipmentsStore.add(org, direction, carrier, number, "Brake disc", "Aero Supply", null, null, null, "Jordan Lee") }
        // Surrounding spaces are trimmed, which is why the bare number below counts as a
        // duplicate.
        assertNull(add("inbound", "UPS", " $ups "))
        assertEquals("You're already tracking that number.", add("inbound", "UPS", ups))
        assertNull(add("outbound", "Other", "CORE-RETURN-7"))
        // The refresh succeeds and returns true.
        assertEquals(true, HFShipmentsStore.refreshFromCarrier(org).getOrThrow())
        val rows = HFShipmentsStore.rows.value.associateBy { it.trackingNumber }
        assertEquals("label_created", rows.getValue(ups).status)
        assertEquals(LocalDate.now().plusDays(3).toString(), rows.getValue(ups).eta)
        // The "Other" carrier's row comes back as an exception.
        assertEquals("exception", rows.getValue("CORE-RETURN-7").status)

        // Both calls return null on success.
        assertNull(HFShipmentsStore.markDelivered(rows.getValue(ups).id))
        assertNull(HFShipmentsStore.archive(rows.getValue("CORE-RETURN-7").id))
        // A forced reload from the server, so the checks see what was stored.
        assertNull(HFShipmentsStore.reload(org, force = true))
        // The archived tracker drops out of rows; the delivered one stays.
        assertEquals(listOf("delivered"), HFShipmentsStore.rows.value.filter { it.trackingNumber in rows.keys }.map { it.status })
        assertTrue(HFShipmentsStore.rows.value.none { it.trackingNumber == "CORE-RETURN-7" })
    }
}
