/*
 * Exercises manual handling against a PostgreSQL database reached over JDBC and against the
 * signed-in app state. Tests build small PDFs with PDFBox: text pages, optional outline bookmarks,
 * or an image-only copy rendered from a text page. They seed rows with raw SQL, drive
 * ManualImporter, ManualCache, SharedStore and reindexManualJob, and then check both the in-memory
 * store and the tables. Each test runs between a sign-in that waits for the first load and a
 * sign-out. All tests share the seeded org, so each one inserts aircraft with its own tail
 * numbers.
 */
package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFManual
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.reindexManualJob
import com.tellato.desktop.ui.guided.openManualPage
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.apache.pdfbox.rendering.PDFRenderer
import java.io.File
import java.sql.DriverManager
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Manuals against the backend stand-in: import, its index and reuse, files, plane assignments, re-index. */
class ManualsTest {
    /**
     * Every insert, import and fetch below is scoped to this seeded organisation id, taken from
     * AuthManagerTest.
     */
    private val org = AuthManagerTest.SEED_ORG

    /**
     * Opens a new connection on each call and binds params in order to the 1-based placeholders.
     * It returns only the first column of every row, as a string, so counts come back as "1"
     * rather than 1. The port comes from an environment variable and falls back to 54322.
     */
    private fun query(statement: String, vararg params: Any?): List<String?> =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
            c.prepareStatement(statement).use { st ->
                params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
                st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
            }
        }

    /**
     * Returns the new aircraft id. single() throws unless the insert returned exactly one row, and
     * !! fails on a null id.
     */
    private fun plane(tail: String) = query("insert into hf_aircraft (org_id, tail_number) values (?, ?) returning id", org, tail).single()!!

    /** The same text as a scanned page: only an image of it. */
    private fun scanned(text: String): File {
        // Renders page 0 at 200 dpi, so the result holds only pixels and no text layer.
        val image = Loader.loadPDF(pdf(text)).use { PDFRenderer(it).renderImageWithDPI(0, 200f) }
        val file = File.createTempFile("scan", ".pdf").apply { deleteOnExit() }
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            // Stretches the bitmap over the whole media box. LosslessFactory keeps the pixels
            // exactly as rendered.
            PDPageContentStream(doc, page).use { it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, page.mediaBox.width, page.mediaBox.height) }
            doc.save(file)
        }
        return file
    }

    /**
     * Being internal in the companion, pdf can be called as ManualsTest.pdf from other tests in
     * the same module.
     */
    companion object {
        /** A PDF of text pages, with bookmarks (title to 1-based page). */
        internal fun pdf(vararg pages: String, bookmarks: List<Pair<String, Int>> = emptyList()): File {
            // The temp file is deleted when the JVM exits.
            val file = File.createTempFile("manual", ".pdf").apply { deleteOnExit() }
            PDDocument().use { doc ->
                for (text in pages) {
                    val page = PDPage().also { doc.addPage(it) }
                    // Each string becomes one page, with its lines laid out top-down from (50,
                    // 720) in 14-point Helvetica, 18 points apart.
                    PDPageContentStream(doc, page).use { cs ->
                        cs.beginText(); cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                        cs.setLeading(18f); cs.newLineAtOffset(50f, 720f)
                        // showText cannot draw a line break, so the text is split with lines() and
                        // newLine advances after each line.
                        text.lines().forEach { cs.showText(it); cs.newLine() }
                        cs.endText()
                    }
                }
                // The outline is set only when bookmarks are given. Pages are 1-based, so p - 1
                // picks the page: "32-10-00 Main Landing Gear" to 2 points at the second page.
                if (bookmarks.isNotEmpty()) doc.documentCatalog.documentOutline = PDDocumentOutline().apply {
                    for ((title, p) in bookmarks) addLast(PDOutlineItem().apply { this.title = title; setDestination(doc.getPage(p - 1)) })
                }
                doc.save(file)
            }
            return file
        }
    }

    @BeforeTest
    fun signIn() = runBlocking {
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        // Polls up to 100 times, 100 ms apart (about 10 s), for the store's first load, and
        // carries on without failing if it never arrives.
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
    }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun attachingAManualTwiceLeavesOneAssignment() = runBlocking {
        val planeId = plane("N27A")
        val manualId = query("insert into hf_manuals (org_id, title) values (?, 'Wiring') returning id", org).single()!!
        // Attaches the same manual to the same plane twice. The test expects exactly one pairing,
        // both in the store's assignment list and in the table, where the count reads "1".
        repeat(2) { SharedStore.attachManualsToPlane(planeId, "N27A", listOf(manualId)) }
        assertEquals(1, SharedStore.state.value.manualAssignments.count { it.manualId == manualId && it.planeId == planeId })
        assertEquals(listOf("1"), query("select count(*) from hf_manual_plane_assignments where manual_id = ?", manualId))
    }

    @Test
    fun aStoredManualDownloadsAndAMissingOneReachesOnError() = runBlocking<Unit> {
        val file = pdf("Cover page")
        val id = UUID.randomUUID().toString()
        // Uploads with an empty trailing lambda and keeps the path and bucket needed to build an
        // HFManual that points at the stored file.
        val (path, bucket) = ManualImporter.uploadToR2(file, org, "N27B", id, "cover.pdf") {}
        val local = ManualCache.downloadForDesktop(HFManual(id, fileName = "cover.pdf", storagePath = path, storageBucket = bucket))
        assertContentEquals(file.readBytes(), local.readBytes())

        var error: String? = null
        // The storage path names a file that was never uploaded. The test only requires the error
        // callback to receive a non-null message.
        openManualPage(HFManual(UUID.randomUUID().toString(), fileName = "gone.pdf", storagePath = "$org/gone.pdf"), 3) { error = it }
        assertNotNull(error)
    }

    @Test
    fun importIndexesCodedAndPagedSectionsWithPartsRowsAndReusesTheIndex() = runBlocking {
        // A cover heading classifies a PDF as IPC, while a path that does not exist yields Unknown
        // instead of throwing.
        assertEquals(HFFileTypeDetector.Kind.IPC, HFFileTypeDetector.detect(pdf("ILLUSTRATED PARTS CATALOG\nModel 182T")).kind)
        assertEquals(HFFileTypeDetector.Kind.Unknown, HFFileTypeDetector.detect(File("/no/such/manual.pdf")).kind)

        // The manual has a cover page, a page headed by task code 32-10-00, and a parts table
        // whose two item lines carry part numbers.
        val file = pdf(
            "AIRCRAFT MAINTENANCE MANUAL\nModel 182T, revision 12",
            "32-10-00 MAIN LANDING GEAR\nRemove the wheel fairing and inspect the gear leg for cracks.",
            "MAIN GEAR PARTS LIST\nFIG ITEM PART NUMBER NOMENCLATURE UNITS\n" +
                "1 10 0541100-3 GEAR LEG ASSY ....... 2\n1 20 S1234-5 FAIRING ....... 1",
            bookmarks = listOf("Introduction" to 1, "32-10-00 Main Landing Gear" to 2),
        )
        // A lambda, so the event count can be read again after each import.
        val events = { query("select count(*) from hf_org_events where event_type = 'manual_imported'").single()!!.toInt() }
        val before = events()
        val planeA = plane("N28A")
        // A maintenance item with task code 32-10-00 on plane A. The import is expected to link it
        // to the manual reference that has the same code.
        val item = query("insert into hf_maintenance_items (org_id, plane_id, title, task_code) values (?, ?, 'Gear leg', '32-10-00') returning id", org, planeA).single()
        val first = ManualImporter.importManual(file, org, planeA, "N28A", "amm", "Rev 12")
        assertFalse(first.skipped)
        assertEquals(listOf("32-10-00"), query("select r.reference_code from hf_maintenance_item_refs l join hf_manual_references r on r.id = l.reference_id where l.item_id = ?", item))
        val refs = query("select reference_code || ':' || page_start || '-' || page_end from hf_manual_references where manual_id = ? order by 1", first.manualId)
        // Rows sort as text. The coded section runs from page 2 to page 3, and there are PG-n
        // entries per page, with PG-1 appearing twice, for five rows in all.
        assertEquals(listOf("32-10-00:2-3", "PG-1:1-1", "PG-1:1-1", "PG-2:2-2", "PG-3:3-3"), refs)
        assertEquals(2, first.partsItemsIndexed)
        // The two item lines of the parts table yield exactly these two part numbers, sorted.
        assertEquals(listOf("0541100-3", "S1234-5"), query("select part_number from hf_manual_ipc_rows where manual_id = ? order by 1", first.manualId))
        assertEquals(before + 1, events())

        // Importing the same file for a second plane is reported as skipped. It still returns 5
        // references and 2 parts rows and logs a second manual_imported event.
        val second = ManualImporter.importManual(file, org, plane("N28B"), "N28B", "amm", "")
        assertTrue(second.skipped)
        assertEquals(5 to 2, second.count to second.partsItemsIndexed)
        assertEquals(listOf("5"), query("select count(*) from hf_manual_references where manual_id = ?", second.manualId))
        assertEquals(before + 2, events())
    }

    @Test
    fun anImageOnlyPageIsReadByOcr() = runBlocking {
        val sections = ManualImporter.parseManual(scanned("DRAIN AND INSPECT THE FUEL STRAINER FOR WATER BEFORE THE FIRST FLIGHT"))
        // The failure message prints every parsed section, and single() requires the scan to yield
        // exactly one.
        assertTrue(sections.single().bodyText.contains("FUEL STRAINER", ignoreCase = true), sections.toString())
    }

    @Test
    fun reindexReplacesTheIndexAndAManualWithoutItsFileFails() = runBlocking {
        val file = pdf("STRUCTURAL REPAIR MANUAL\nSkin repairs", "Doubler repair of the lower skin panel")
        val id = ManualImporter.importManual(file, org, plane("N29A"), "N29A", "srm", "").manualId
        val manual = SharedStore.cloud.fetchManuals(org).single { it.id == id }
        // Marks the id as in flight first, so the later check can see the job remove it.
        SharedStore.reindexInFlight.add(id)
        reindexManualJob(manual, org)
        // Success carries 2, and the table then holds 2 references for this two-page manual.
        assertEquals(SharedStore.ReindexStatus.Success(2), SharedStore._reindexStatus.value[id])
        assertFalse(id in SharedStore.reindexInFlight)
        assertEquals(listOf("2"), query("select count(*) from hf_manual_references where manual_id = ?", id))

        // A copy with a new id whose storage path points at no file. The failure is recorded under
        // that new id.
        val gone = manual.copy(id = UUID.randomUUID().toString(), storagePath = "$org/gone.pdf")
        reindexManualJob(gone, org)
        assertTrue(SharedStore._reindexStatus.value[gone.id] is SharedStore.ReindexStatus.Failed)
    }
}
