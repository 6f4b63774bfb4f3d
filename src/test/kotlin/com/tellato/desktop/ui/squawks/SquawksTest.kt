/*
 * Drives squawks as the lead tech, signed in before every test. It covers batch creation with
 * photos and part requests, triage against an imported maintenance manual, status changes, photo
 * upload and removal, owner approval links, and troubleshooting runs. planeWithAmm inserts a plane
 * and imports a generated manual with a brakes section for triage and troubleshooting to cite. sql
 * and until come from EquipmentTest, and until polls for writes made in the background. signOut
 * drops the temporary constraint and deletes this suite's tasks and squawks.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.tellato.core.model.HFSquawk
import com.tellato.data.SquawkTriageResult
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.EquipmentTest.Companion.sql
import com.tellato.desktop.data.EquipmentTest.Companion.until
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.SharedStore.SquawkDraft
import com.tellato.desktop.data.cloud.HFCauseOutcome
import com.tellato.desktop.data.cloud.HFGapPage
import com.tellato.desktop.data.cloud.HFTroubleshootRun
import com.tellato.desktop.data.cloud.ManualImporter
import com.tellato.desktop.data.cloud.ManualsTest.Companion.pdf
import com.tellato.desktop.data.cloud.TroubleshootCloud
import com.tellato.desktop.data.createSquawksBulk
import com.tellato.desktop.data.deleteSquawks
import com.tellato.desktop.data.signedSquawkPhotoURL
import com.tellato.desktop.ui.controlcenter.SquawkListParser
import com.tellato.desktop.util.HFExportOps
import com.tellato.desktop.util.HFPdfPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Squawks against the backend stand-in: the batch save with photos, triage, statuses, photos, troubleshooting. */
class SquawksTest {
    private val org = AuthManagerTest.SEED_ORG
    /**
     * Read fresh on each access, so checks see the latest store state.
     */
    private val shop get() = SharedStore.state.value

    /**
     * A small blank JPEG, deleted when the JVM exits.
     */
    private fun jpeg() = File.createTempFile("brake", ".jpg").apply {
        deleteOnExit(); ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", this)
    }

    /**
     * A file that isn't an image, used to make a photo upload fail.
     */
    private fun text() = File.createTempFile("notes", ".txt").apply { deleteOnExit(); writeText("not a photo") }

    /** A plane of the shop with an imported AMM that has a brakes section. */
    private suspend fun planeWithAmm(tail: String): String {
        // The RETURNING clause gives the new plane id as the single row.
        val id = sql("insert into hf_aircraft (org_id, tail_number) values (?, ?) returning id", org, tail).single()!!
        // The bookmarks put the brakes section on page 2, which troubleshooting citations later
        // point to.
        val amm = pdf(
            "AIRCRAFT MAINTENANCE MANUAL\nModel 172S",
            "32-40-00 BRAKES\nSoft brake pedal: air in the brake lines. Bleed the brake system.\n" +
                "Worn brake linings. Replace linings thinner than 0.100 in.",
            "33-20-00 CABIN LIGHTS\nDome light out: failed lamp. Replace the lamp.",
            bookmarks = listOf("Introduction" to 1, "32-40-00 Brakes" to 2, "33-20-00 Cabin lights" to 3),
        )
        // Imported as this plane's AMM revision; the pull then lets the store see both the plane
        // and the manual.
        ManualImporter.importManual(amm, org, id, tail, "amm", "Rev 3")
        SharedStore.pullSnapshot(org)
        return id
    }

    private suspend fun squawk(planeId: String, title: String): HFSquawk {
        assertNull(SharedStore.createSquawksBulk(planeId, "", listOf(SquawkDraft(title, "", "general"))).error)
        // Fetched from the backend to get the squawk's stored id.
        return SharedStore.cloud.fetchSquawks(org).first { it.planeId == planeId && it.title == title }
    }

    @BeforeTest
    fun signIn() = runBlocking {
        AuthManager.signIn("lead@hangar.test", "hangarflow")
        repeat(100) { if (!shop.hasLoadedOnce) delay(100) }
    }

    @AfterTest
    fun signOut() = runBlocking {
        // Dropped if the status test left it in place, so later tests can set deferred.
        sql("alter table hf_squawks drop constraint if exists squawks_test_refuses")
        // Other tests count the shop's tasks and squawks: these tests' own go.
        sql("delete from hf_tasks where plane_tail_number like 'N1_SQ'")
        // In LIKE the underscore matches any one character, covering each N1xSQ tail these tests
        // use.
        sql("delete from hf_squawks where plane_tail_number like 'N1_SQ'")
        AuthManager.signOut()
    }

    @Test
    fun aBatchSavesPhotosAndPartRequestsAndNeedsAPlane() = runBlocking {
        val planeId = planeWithAmm("N10SQ")
        val saved = SharedStore.createSquawksBulk(planeId, "", listOf(
            SquawkDraft("Left brake soft", "Pedal sinks", "general", partNeeded = "Brake lining", photos = listOf(jpeg())),
            SquawkDraft(" ", "", "general"),
        ))
        // No error and no warnings.
        assertEquals(SharedStore.DetailedResult(null, emptyList()), saved)
        val id = sql("select id from hf_squawks where plane_id = ?", planeId).single()!!
        // Photo paths are stored as org id, then squawk id, then the file name.
        assertTrue(sql("select photos[1] from hf_squawks where id = ?", id).single()!!.startsWith("$org/$id/"))
        // partNeeded becomes a part request row linked to the squawk.
        assertEquals(listOf("Brake lining"), sql("select requested_part from hf_part_requests where squawk_id = ?", id))

        // With no plane id and a blank tail the batch is refused and nothing is written.
        assertEquals("Pick the plane these squawks are for.", SharedStore.createSquawksBulk(null, " ", listOf(SquawkDraft("Oil leak", "", "general"))).error)
        assertEquals(listOf("0"), sql("select count(*) from hf_squawks where title = 'Oil leak'"))
        // A lowercase tail still resolves to the plane. The non-image photo only adds a warning,
        // and the squawk is saved with an empty photo array.
        val warned = SharedStore.createSquawksBulk(null, "n10sq", listOf(SquawkDraft("Cabin light out", "", "general", photos = listOf(text()))))
        assertNull(warned.error)
        assertEquals(1, warned.warnings.size)
        assertEquals(listOf("{}"), sql("select photos::text from hf_squawks where title = 'Cabin light out'"))

        // Only items under OPEN SQUAWKS are taken; those after COMPLETED are left out.
        val list = pdf("SQUAWK LIST N10SQ\nOPEN SQUAWKS\n1. Left brake soft\n2. Dome light out\nCOMPLETED\n3. Replaced nose tire")
        assertEquals(listOf("Left brake soft", "Dome light out"), SquawkListParser.parse(list).map { it.title })

        val results = mutableStateMapOf<Int, SquawkTriageResult>()
        val triaging = mutableStateOf(0)
        // triaging holds the index being triaged and ends at -1. Draft 0 comes back as AOG, with
        // the brakes section as its first reference.
        triageSquawkDraft(shop.planes, results, 0, mutableStateOf("N10SQ"), SharedStore.cloud, SquawkDraftEntry("AOG, left brake soft"), triaging)
        assertEquals("aog", results.getValue(0).urgency)
        assertEquals("32-40-00", results.getValue(0).references.first().referenceCode)
        assertEquals(-1, triaging.value)
    }

    @Test
    fun statusWritesRevertWhenRefusedAndSquawksConvertAndDelete() = runBlocking {
        val sq = squawk(planeWithAmm("N11SQ"), "Nav light out")
        // Status writes run in the background, so the database is polled.
        MarkSquawkInProgress(sq)()
        assertTrue(until { sql("select status from hf_squawks where id = ?", sq.id) == listOf("inProgress") })
        // NOT VALID adds the check without testing existing rows, so only the next write to
        // deferred is refused.
        sql("alter table hf_squawks add constraint squawks_test_refuses check (status <> 'deferred') not valid")
        MarkSquawkDeferred(sq)()
        assertTrue(until { shop.squawkError != null })
        // The refused write sets squawkError, and the local status reverts to in progress.
        assertEquals("inProgress", shop.squawks.single { it.id == sq.id }.status)

        // Converting creates a task with the squawk's title and marks the squawk convertedToTask.
        ConvertSquawkToTask(sq)()
        assertTrue(until { sql("select title from hf_tasks where squawk_id = ?", sq.id) == listOf("Nav light out") })
        assertTrue(until { sql("select status from hf_squawks where id = ?", sq.id) == listOf("convertedToTask") })
        // deleteSquawks returns null on success; both the row and the store entry are gone.
        assertNull(SharedStore.deleteSquawks(setOf(sq.id)))
        assertEquals(listOf("0"), sql("select count(*) from hf_squawks where id = ?", sq.id))
        assertTrue(shop.squawks.none { it.id == sq.id })
    }

    @Test
    fun photosAddReportFailuresAndRemoveTheirFile() = runBlocking {
        val sq = squawk(planeWithAmm("N12SQ"), "Seat rail worn")
        var uploadError: String? = null
        // One file uploads and one fails; the error callback gets a count of each.
        uploadSquawkPhotos(sq, listOf(jpeg(), text()), { uploadError = it }) {}
        assertEquals("1 added · 1 failed", uploadError)
        val path = shop.squawks.single { it.id == sq.id }.photos.single()
        // The signed URL for the stored path loads as a bitmap.
        assertNotNull(SharedStore.signedSquawkPhotoURL(path)?.let(::loadPhotoBitmap))

        var lightbox: String? = path
        // The lightbox getter and setter let removal close a viewer showing the removed photo; any
        // error callback fails the test.
        removeSquawkPhoto(sq, path, { error(it!!) }, {}, { lightbox }, { lightbox = it })
        assertNull(lightbox)
        assertEquals(listOf("{}"), sql("select photos::text from hf_squawks where id = ?", sq.id))
        // After removal the stored file is gone too, so its thumbnail doesn't load.
        assertNull(SharedStore.signedSquawkPhotoURL(path)?.let(::loadThumbBitmap))
    }

    @Test
    fun theApprovalSheetCarriesTheStoredLinkAndTheOwnersDecisionComesBack() = runBlocking {
        val planeId = sql("insert into hf_aircraft (org_id, tail_number) values (?, 'N14SQ') returning id", org).single()!!
        SharedStore.pullSnapshot(org)
        val sq = squawk(planeId, "Cowl fastener missing")
        // withApprovalLink makes the export store an approval token for the plane and print its
        // link as a QR code on the sheet.
        val pdf = HFExportOps.exportSquawksPdf(shop.planes.single { it.id == planeId }, listOf(sq), org, withApprovalLink = true)
        val link = "${System.getenv("SUPABASE_URL")}/functions/v1/squawk-approval?token=" +
            sql("select token from hf_squawk_approvals where plane_id = ?", planeId).single()
        val printed = ByteArrayOutputStream()
        val out = System.out
        // HFPdfPreview prints the decoded QR of the file named by hf.pdf.decode to stdout. Stdout
        // is captured here and restored in finally, even if main throws.
        System.setOut(PrintStream(printed, true))
        try {
            System.setProperty("hf.pdf.decode", pdf.path)
            HFPdfPreview.main(emptyArray())
        } finally {
            System.setOut(out)
            System.clearProperty("hf.pdf.decode")
        }
        assertEquals("QR DECODED: $link", printed.toString().trim())

        // A GET shows a page naming the squawk, and a form POST records the owner's decision on
        // it.
        assertTrue("Cowl fastener missing" in URL(link).readText())
        (URL(link).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write("squawk_id=${sq.id}&decision=approved".toByteArray()) }
            assertEquals(200, responseCode)
        }
        assertEquals(listOf("approved"), sql("select owner_decision from hf_squawks where id = ?", sq.id))
    }

    @Test
    fun troubleshootCitesPagesStoresOutcomesAndClosesOnlyWithAReason() = runBlocking {
        val planeId = planeWithAmm("N13SQ")
        val sq = squawk(planeId, "Left brake soft")
        val run = mutableStateOf<HFTroubleshootRun?>(null)
        val pages = mutableStateOf<List<HFGapPage>>(emptyList())
        // startNewTree returns null on success and fills run; the first cause cites page 2, and
        // its citation starts with the brakes bookmark title.
        assertNull(startNewTree(sq, pages, run))
        val started = run.value!!
        assertEquals(2, started.causes.first().page)
        assertTrue(started.causes.first().citation!!.startsWith("32-40-00 Brakes"))

        // setOutcome returns the updated causes and an error. The note is stored trimmed, and
        // found_cause becomes 0, the confirmed cause's index.
        val (causes, failed) = TroubleshootCloud.setOutcome(started, 0, HFCauseOutcome.CONFIRMED, " air in lines ")
        assertNull(failed)
        assertEquals(HFCauseOutcome.CONFIRMED, causes!!.first().state)
        assertEquals(listOf("0|confirmed|air in lines"), sql("select found_cause || '|' || (causes->0->>'outcome') || '|' || (causes->0->>'note') from hf_troubleshoot_runs where id = ?", started.id))

        // A blank reason is refused and the run stays open.
        assertEquals("Say why you're stopping.", TroubleshootCloud.close(started, "  ", Instant.now().toString()))
        assertEquals(listOf("t"), sql("select closed_at is null from hf_troubleshoot_runs where id = ?", started.id))
        assertNull(TroubleshootCloud.close(started, "Bled the brakes", Instant.now().toString()))
        // After a close with a reason, reopen succeeds, and startTroubleshoot then resumes that
        // same run as open.
        assertNull(TroubleshootCloud.reopen(started))
        val resumed = mutableStateOf<HFTroubleshootRun?>(null)
        val note = mutableStateOf<String?>(null)
        startTroubleshoot(mutableStateOf(false), note, pages, sq, resumed)
        assertEquals(started.id to false, resumed.value?.id to resumed.value?.isClosed)

        val unknown = squawk(planeId, "Autopilot disconnects")
        // A squawk the manual doesn't cover gets an explaining message, and no run is set.
        assertTrue(startNewTree(unknown, pages, run)!!.contains("say nothing"))
        assertNull(run.value)
    }
}
