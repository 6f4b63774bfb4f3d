/*
 * Exercises the Equipment tab's writes through SharedStore and tool custody through
 * EquipmentCustodyCloud, signing in as different seeded users to cover role rules. Results are
 * checked both in the store's state and straight in the database through the companion's sql
 * helper. signedIn waits for the first snapshot before a test acts, until polls for effects that
 * land asynchronously, and each test ends signed out. The fixed ids name seeded tools, a
 * calibration item and a user.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.SharedStore.CreateResult
import com.tellato.desktop.data.cloud.EquipmentCustodyCloud
import com.tellato.desktop.data.cloud.HFCustodyAction
import com.tellato.desktop.ui.equipment.contentTypeFor
import com.tellato.desktop.util.PhotoPrep
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.sql.DriverManager
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Equipment tab's writes and tool custody against the backend stand-in and its seeded tools (seed.sql). */
class EquipmentTest {
    private val org = AuthManagerTest.SEED_ORG
    private val wrench = "00000000-0000-4000-8000-000000000303"
    private val wrenchCalibration = "00000000-0000-4000-8000-000000000313"
    private val cart = "00000000-0000-4000-8000-000000000302"
    private val sam = "00000000-0000-4000-8000-000000000103"
    /**
     * A getter, so each read sees the store's current state rather than one taken at construction.
     */
    private val shop get() = SharedStore.state.value

    private suspend fun signedIn(email: String) {
        AuthManager.signOut()
        AuthManager.signIn(email, "hangarflow")
        // Waits up to 100 × 100 ms for the first snapshot; the assert below fails the test if it
        // never comes.
        repeat(100) { if (!shop.hasLoadedOnce) delay(100) }
        assertTrue(shop.hasLoadedOnce)
    }

    companion object {
        /** The first column of each row, read or written behind the app's back. */
        internal fun sql(statement: String, vararg params: Any?): List<String?> =
            DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
                c.prepareStatement(statement).use { st ->
                    params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
                    // A statement that returns no rows gives an empty list; use is inline, so this
                    // return still closes the statement and connection.
                    if (!st.execute()) return emptyList()
                    // Reads the first column of each row in order.
                    st.resultSet.use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
                }
            }

        /** True once [check] holds, tried for up to 10 s. */
        internal suspend fun until(check: () -> Boolean): Boolean {
            // Tries 50 times 200 ms apart, then once more, about 10 s in all.
            repeat(50) { if (check()) return true; delay(200) }
            return check()
        }
    }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun toolIsAddedEditedGivenPhotosAndDocumentsAndDeleted() = runBlocking {
        signedIn("admin@hangar.test")
        // The name is saved trimmed, as the lookup by "Borescope" relies on; an empty registration
        // is accepted.
        assertEquals(CreateResult.Success, SharedStore.saveEquipment(null, " Borescope ", ""))
        val id = shop.equipment.single { it.name == "Borescope" }.id
        // Passing the id edits that tool rather than creating another.
        assertEquals(CreateResult.Success, SharedStore.saveEquipment(id, "Borescope", "BS-0001"))
        assertEquals("BS-0001", shop.equipment.single { it.id == id }.registration)

        // A blank 40×30 PNG is enough to be a decodable photo.
        val png = File.createTempFile("scope", ".png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }
        assertEquals(CreateResult.Success, SharedStore.addEquipmentPhoto(id, png))
        val photo = shop.equipment.single { it.id == id }.photos.single()
        // The signed URL must serve bytes that decode as an image.
        assertNotNull(ImageIO.read(URL(SharedStore.signedEquipmentDocURL(photo)).openStream()))
        val notPhoto = File.createTempFile("notes", ".jpg").apply { writeText("torque values") }
        // A .jpg whose contents are text is refused with PhotoPrep's Undecodable message, so the
        // extension alone doesn't decide.
        assertEquals(CreateResult.Error(PhotoPrep.Undecodable(notPhoto.name).message!!), SharedStore.addEquipmentPhoto(id, notPhoto))

        val pdf = "%PDF-1.4 calibration certificate".toByteArray()
        // The content type comes from the file name, here with an upper-case extension.
        SharedStore.attachEquipmentDoc(id, pdf, "Cert.PDF", contentTypeFor("Cert.PDF"), "doc")
        val doc = shop.equipment.single { it.id == id }.docs.single()
        assertEquals("Cert.PDF", doc.name)
        // The stored document comes back byte for byte.
        assertContentEquals(pdf, URL(SharedStore.signedEquipmentDocURL(doc.path)).readBytes())
        SharedStore.removeEquipmentDoc(id, doc, org)
        // Removal lands asynchronously, so the list is polled.
        assertTrue(until { shop.equipment.single { it.id == id }.docs.isEmpty() })
        // Once removed, no URL can be signed for the document's path.
        assertNull(SharedStore.signedEquipmentDocURL(doc.path))

        SharedStore.deleteEquipmentSync(id, org, "Borescope")
        assertTrue(shop.equipment.none { it.id == id })
        // The audit log holds one row per write, in order.
        assertEquals(listOf("created", "updated", "deleted"), sql("select action from hf_audit_log where entity_id = ? order by created_at", id))
    }

    @Test
    fun serviceLogListsNewestFirstAndTakesOnlyADate() = runBlocking {
        signedIn("lead@hangar.test")
        // Dates are ISO yyyy-MM-dd; hours and notes are optional.
        assertEquals(CreateResult.Success, SharedStore.logEquipmentService(wrench, wrenchCalibration, "2025-03-01", 12.5, "Recalibrated"))
        // Surrounding spaces are trimmed from the date, and null item and hours are accepted.
        assertEquals(CreateResult.Success, SharedStore.logEquipmentService(wrench, null, " 2025-02-01 ", null, ""))
        // Any other date format is refused.
        assertTrue(SharedStore.logEquipmentService(wrench, null, "03/04/2025", null, "") is CreateResult.Error)
        val log = shop.equipmentServiceLog.filter { it.equipmentId == wrench }
        // Newest first; 2025-01-15 is the seeded entry.
        assertEquals(listOf("2025-03-01", "2025-02-01", "2025-01-15"), log.map { it.performedAt })
        assertEquals(Triple(wrenchCalibration, 12.5, "Recalibrated"), log[0].let { Triple(it.itemId, it.hours, it.notes) })
    }

    @Test
    fun custodyGoesOutAndInAndKeepsTheTrail() = runBlocking {
        signedIn("tech@hangar.test")
        val crib = shop.shopLocations.single { it.name == "Tool crib" }
        // record returns null on success and a message on failure.
        assertNull(EquipmentCustodyCloud.record(org, cart, HFCustodyAction.OUT, sam, "Sam Rivera", crib.id, crib.name, notes = "for N123"))
        val out = EquipmentCustodyCloud.fetchCurrentCustody(org).getValue(cart)
        assertEquals(Triple(true, "Sam Rivera", "Tool crib"), Triple(out.isOut, out.actorName, out.locationName))
        assertNull(EquipmentCustodyCloud.record(org, cart, HFCustodyAction.IN, sam, "Sam Rivera"))
        assertFalse(EquipmentCustodyCloud.fetchCurrentCustody(org).getValue(cart).isOut)
        // History lists the newest action first.
        assertEquals(listOf(HFCustodyAction.IN, HFCustodyAction.OUT), EquipmentCustodyCloud.fetchHistory(cart).map { it.action })

        // A refused write tells the user why, without the request's URL and headers.
        val refused = EquipmentCustodyCloud.record(org, "no-such-tool", HFCustodyAction.OUT, sam, "Sam Rivera")!!
        // The refused message is the assertion message, so a failure shows what leaked.
        assertFalse("URL" in refused || "Headers" in refused || "Authorization" in refused, refused)
    }

    @Test
    fun onlyAnAdminAddsANamedNewLocationAndOtherDevicesSeeIt() = runBlocking {
        signedIn("admin@hangar.test")
        // A blank name is refused before anything is written.
        assertEquals("Give the location a name.", EquipmentCustodyCloud.createLocation(org, "  "))
        assertNull(EquipmentCustodyCloud.createLocation(org, "Paint bay", "bay"))
        assertEquals("There's already a location called that.", EquipmentCustodyCloud.createLocation(org, "Paint bay"))
        signedIn("tech@hangar.test")
        // A tech's attempt is refused with a sentence the user can read.
        assertEquals(
            "That location wasn't added — only an admin can change the shop's locations.",
            EquipmentCustodyCloud.createLocation(org, "Wash rack"),
        )
        // Read straight from the database: only the admin's location was stored.
        assertEquals(listOf("Paint bay"), sql("select name from hf_shop_locations where name in ('Paint bay', 'Wash rack')"))

        // Another device's new location comes with its event, not with the 60 s pull.
        delay(2 * 2_000)
        // Inserted behind the app's back, so only the event can bring it in within the 10 s that
        // until allows.
        sql("insert into hf_shop_locations (org_id, name) values (?, 'Hangar 3')", org)
        // The sender id differs from this app's own, so the event isn't ignored.
        SharedStore.cloud.emitOrgEvent(org, "desktop-another-device", "equipment_custody_changed")
        assertTrue(until { shop.shopLocations.any { it.name == "Hangar 3" } })
    }
}
