/*
 * Runs logbook entries, AI drafts, attachments and part-release close-out through LogbookCloud,
 * LogbookExtras and PartReleaseCloud against the database, seeding aircraft and work rows with its
 * own sql helper. These calls return null on success and a user-facing message on refusal, so most
 * assertions compare that text and then refetch the stored entry to see what changed. Each test
 * signs in with the account it needs and signOut runs after each; the last test uses no database
 * and checks HFSignBlock's order of reasons and the PDF ledger.
 */
package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.ui.logbook.LogbookPdf
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import java.io.File
import java.net.URI
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The aircraft logbook against the backend stand-in: entries, signing rules, AI drafts and documents. */
class LogbookCloudTest {
    private val org = AuthManagerTest.SEED_ORG
    private val admin = "00000000-0000-4000-8000-000000000101"
    private val lead = "00000000-0000-4000-8000-000000000102"

    /**
     * Opens a fresh connection per call on port STUB_PG_PORT, or 54322 when unset, binds params
     * 1-based with setObject and runs the statement without reading any result.
     */
    private fun sql(statement: String, vararg params: Any?) =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
            c.prepareStatement(statement).use { st -> params.forEachIndexed { i, p -> st.setObject(i + 1, p) }; st.execute() }
        }

    /**
     * A random id keeps each test's aircraft apart; hours left null store no current_hours.
     */
    private fun plane(tail: String, hours: Double? = null): String = UUID.randomUUID().toString().also {
        sql("insert into hf_aircraft (id, org_id, tail_number, current_hours) values (?, ?, ?, ?)", it, org, tail, hours)
    }

    private fun entry(planeId: String, body: String, type: HFLogEntryType = HFLogEntryType.MAINTENANCE) =
        HFLogbookEntry(id = UUID.randomUUID().toString(), planeId = planeId, entryType = type, entryDate = "2026-03-02", body = body)

    /**
     * Refetches all of the org's entries and picks this one; single throws if it is missing or
     * repeated.
     */
    private suspend fun stored(id: String) = LogbookCloud.fetchEntries(org).single { it.id == id }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun signedEntryTakesOnlyAVoidAndIsNeverDeleted() = runBlocking {
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        val e = entry(plane("N15LA"), "Replaced left main tire.")
        assertNull(LogbookCloud.save(org, e, admin, "Alex Morgan"))
        val now = Instant.now().toString()
        // A certificate number other than the profile's is refused and leaves the entry unsigned;
        // the same call with the matching number then signs it.
        assertEquals(
            "That certificate doesn't match the one on your profile, so the entry wasn't signed.",
            LogbookCloud.sign(e, admin, "Alex Morgan", "9999999", "A&P/IA", now),
        )
        assertNull(LogbookCloud.sign(e, admin, "Alex Morgan", "3512847", "A&P/IA", now))
        val signed = stored(e.id)
        assertEquals("Signed", signed.statusLabel)
        assertContains(signed.signatureBlock!!, "Alex Morgan — A&P/IA 3512847")

        // Once signed, an edit is refused, a delete is refused even with signedAt cleared on the
        // local copy, and a blank void reason is refused.
        assertEquals("A signed entry can't be edited — only voided and superseded.", LogbookCloud.save(org, signed.copy(body = "Changed"), admin, "Alex Morgan"))
        assertEquals("That draft wasn't deleted — only a lead or an admin can remove one.", LogbookCloud.deleteDraft(signed.copy(signedAt = null)))
        assertEquals("Say why it is being voided.", LogbookCloud.void(signed, "   "))
        assertNull(LogbookCloud.void(signed, "Wrong aircraft"))
        // Voiding changes the status only; the original body is kept.
        assertEquals("Void", stored(e.id).statusLabel)
        assertEquals("Replaced left main tire.", stored(e.id).body)
    }

    @Test
    fun anAnnualIsRefusedToAnAAndP() = runBlocking {
        AuthManager.signIn("lead@hangar.test", "hangarflow")
        val annual = entry(plane("N15LB"), "Annual inspection completed.", HFLogEntryType.ANNUAL)
        assertNull(LogbookCloud.save(org, annual, lead, "Jordan Lee"))
        // An ANNUAL entry signed with cert type A&P alone is refused, and the entry stays an
        // unsigned draft that the lead may then delete.
        assertEquals(
            "An annual or progressive must be signed by an IA or a repair station. You hold A&P.",
            LogbookCloud.sign(annual, lead, "Jordan Lee", "4471902", "A&P", Instant.now().toString()),
        )
        assertFalse(stored(annual.id).isSigned)
        assertNull(LogbookCloud.deleteDraft(annual))
        assertTrue(LogbookCloud.fetchEntries(org).none { it.id == annual.id })
    }

    @Test
    fun draftIsBuiltFromTheDoneWorkLogsAndDocumentsAreFiled() = runBlocking {
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        val planeId = plane("N15LC", 1234.5)
        // Two done work logs: the first's details carry a certification sentence, and only the
        // second has a reference code.
        val ids = listOf(
            "Replaced left main tire" to "Tire installed and torqued. I certify this aircraft is airworthy.",
            "Changed engine oil" to "Filter cut open, no metal found.",
        ).map { (title, details) ->
            UUID.randomUUID().toString().also {
                sql("insert into hf_work_logs (id, org_id, plane_id, title, details, status, reference_code) values (?, ?, ?, ?, ?, 'done', ?)",
                    it, org, planeId, title, details, if (title.startsWith("Changed")) "12-10-01" else null)
            }
        }
        // draft returns the draft and an error message as a pair; the source is built from the
        // work log ids alone.
        val (draft, error) = LogbookExtras.draft(planeId, HFLogbookDraftSource.choose(null, null, ids), HFLogSection.AIRFRAME, HFLogEntryType.MAINTENANCE, "en")
        assertNull(error)
        val body = draft!!.body!!
        // Each work log becomes its title, a period and its details; the certify sentence is
        // removed and stripped_certification records that.
        assertContains(body, "Replaced left main tire. Tire installed and torqued.")
        assertContains(body, "Changed engine oil. Filter cut open, no metal found.")
        assertFalse(body.contains("certify", ignoreCase = true))
        assertEquals(true, draft.stripped_certification)
        // The suggested total time is the aircraft's current_hours, and only the coded work log
        // yields a suggested reference.
        assertEquals(1234.5, draft.suggested_total_time)
        assertEquals(ids, draft.source_work_log_ids)
        assertEquals(listOf("12-10-01"), draft.suggested_references!!.map { it.reference_code })
        // An empty id list yields no draft but this message.
        assertEquals("There is no finished work to draft from.", LogbookExtras.draft(planeId, HFLogbookDraftSource.choose(null, null, emptyList()), HFLogSection.AIRFRAME, HFLogEntryType.MAINTENANCE, "en").second)

        val e = entry(planeId, body)
        assertNull(LogbookCloud.save(org, e, admin, "Alex Morgan"))
        // Only the bytes are compared after the download, so they start with a PDF header but need
        // not form a valid PDF.
        val pdf = "%PDF-1.4 release certificate".toByteArray()
        assertNull(LogbookExtras.attach(org, e.id, pdf, "8130-3.pdf", "application/pdf", HFLogAttachmentKind.RELEASE_CERT, admin, "Alex Morgan"))
        val att = LogbookCloud.fetchAttachments(org).single { it.entryId == e.id }
        assertEquals(HFLogAttachmentKind.RELEASE_CERT, att.kind)
        // The signed URL serves the stored bytes back unchanged; after removal the attachment is
        // gone and no URL is issued.
        assertTrue(pdf.contentEquals(URI(LogbookExtras.signedURL(att)!!).toURL().readBytes()))
        assertNull(LogbookExtras.removeAttachment(att))
        assertTrue(LogbookCloud.fetchAttachments(org).none { it.entryId == e.id })
        assertNull(LogbookExtras.signedURL(att))
    }

    @Test
    fun closeOutBlocksSigningWhileAReleaseAwaitsInspection() = runBlocking {
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        val planeId = plane("N15LE")
        val workOrder = UUID.randomUUID().toString()
        sql("insert into hf_work_orders (id, org_id, plane_id, title) values (?, ?, ?, 'Alternator replacement')", workOrder, org, planeId)
        // The part release added to the work order makes close-out report awaiting_inspection as
        // its only blocker.
        sql("insert into hf_part_releases (org_id, work_order_id, part_number) values (?, ?, 'ALY8520')", org, workOrder)
        assertEquals(listOf("awaiting_inspection"), PartReleaseCloud.closeout(workOrder).filter { it.isBlocker }.map { it.code })
        val e = entry(planeId, "Replaced alternator.").copy(workOrderId = workOrder)
        assertNull(LogbookCloud.save(org, e, admin, "Alex Morgan"))
        // Wrapped in a suspend lambda so the identical sign call can run before and after the
        // release is accepted.
        val sign = suspend { LogbookCloud.sign(e, admin, "Alex Morgan", "3512847", "A&P/IA", Instant.now().toString()) }
        assertEquals("This job still has blockers that must be cleared before anything can be returned to service.", sign())

        val release = PartReleaseCloud.fetch(org).single { it.workOrderId == workOrder }
        // Accepting the release clears close-out entirely, and the same sign call then succeeds.
        assertNull(PartReleaseCloud.accept(release, admin, "Alex Morgan", Instant.now().toString()))
        assertEquals(emptyList(), PartReleaseCloud.closeout(workOrder))
        assertNull(sign())
    }

    @Test
    fun signBlockReasonsComeInOrderAndTheLedgerPrintsSignedEntries() {
        val ap = HFUserProfile(id = "p", displayName = "Jordan Lee", authUserId = "u", certType = "A&P", certNumber = "1", canSign = true)
        val ia = ap.copy(canSignInspection = true)
        // Fixes an ANNUAL entry with the second flag false; each case below keeps every earlier
        // check passing and breaks the next one, so together they pin the order of reasons.
        fun block(blockers: Int, signer: HFUserProfile?, body: String, airworthy: Boolean?, hours: Double?, ownerList: String = "") =
            HFSignBlock.evaluate(blockers, false, signer, body, HFLogEntryType.ANNUAL, "", airworthy, hours, ownerList)
        // With the second flag true, CLOSEOUT_BLOCKERS wins even at zero blockers and with no
        // signer at all, so that check comes first.
        assertEquals(HFSignBlock.CLOSEOUT_BLOCKERS, HFSignBlock.evaluate(0, true, null, "", HFLogEntryType.MAINTENANCE, "", null, null, ""))
        assertEquals(HFSignBlock.CLOSEOUT_BLOCKERS, block(1, null, "", null, null))
        assertEquals(HFSignBlock.NO_CERTIFICATE, block(0, ap.copy(canSign = false), "", null, null))
        assertEquals(HFSignBlock.NO_SIGN_IN, block(0, ap.copy(authUserId = null), "", null, null))
        assertEquals(HFSignBlock.EMPTY_BODY, block(0, ap, " ", null, null))
        assertEquals(HFSignBlock.NEEDS_IA, block(0, ap, "Inspected", null, null))
        // With the IA signer, a null airworthy finding gives NO_FINDING, hours of 0.0 count as no
        // total time, and an unairworthy finding with an empty owner list gives
        // NO_DISCREPANCY_LIST.
        assertEquals(HFSignBlock.NO_FINDING, block(0, ia, "Inspected", null, null))
        assertEquals(HFSignBlock.NO_TOTAL_TIME, block(0, ia, "Inspected", false, 0.0))
        assertEquals(HFSignBlock.NO_DISCREPANCY_LIST, block(0, ia, "Inspected", false, 1200.0))
        assertNull(block(0, ia, "Inspected", false, 1200.0, "Left brake worn"))

        val signed = HFLogbookEntry(id = "a", planeId = "p", entryDate = "2026-03-02", body = "Replaced left main tire.",
            signedAt = "2026-03-02T15:00:00Z", signedByName = "Alex Morgan", signerCertType = "A&P/IA", signerCertNumber = "3512847")
        val draft = signed.copy(id = "b", body = "Unsigned work.", signedAt = null)
        // An entry of 120 lines, whose last line must still be printed on a page.
        val long = signed.copy(id = "c", body = (1..120).joinToString("\n") { "Step $it." })
        val out = LogbookPdf.build("N15LD", "Cessna 172", "Blue Ridge", listOf(signed, draft, long), mapOf("a" to 1), File.createTempFile("ledger", ".pdf"))
        // Text whose baseline is below a page's bottom edge is not on the paper.
        val offPage = mutableListOf<String>()
        // The stripper subclass records every text run whose adjusted y lies past its page's
        // height, then passes it on so the full text is still built.
        val text = Loader.loadPDF(out).use {
            object : PDFTextStripper() {
                override fun writeString(text: String, positions: List<TextPosition>) {
                    if (positions.any { p -> p.yDirAdj > p.pageHeight }) offPage += text
                    super.writeString(text, positions)
                }
            }.getText(it)
        }
        assertContains(text, "N15LD - Maintenance Record")
        assertContains(text, "Replaced left main tire.")
        // The ledger prints a plain hyphen where signatureBlock uses a dash.
        assertContains(text, "Alex Morgan - A&P/IA 3512847")
        assertContains(text, "Step 120.")
        assertEquals(emptyList(), offPage)
        // Only signed entries are printed; the draft's body is absent.
        assertFalse(text.contains("Unsigned work."))
    }
}
