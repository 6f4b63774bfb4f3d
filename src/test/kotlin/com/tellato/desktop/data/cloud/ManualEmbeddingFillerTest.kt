/*
 * Checks ManualEmbeddingFiller's AI-search fill for an imported manual and the part search built
 * on it. imported creates a fresh two-page manual on a new aircraft and blocks until the
 * ImportTracker job for it ends; tests then clear embeddings or insert claims with sql and trigger
 * a resume on sign-in or a sweep. nulls counts the rows still missing a vector, 0 meaning fully
 * filled; sign-in as admin runs before each test and sign-out after.
 */
package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.EquipmentTest.Companion.sql
import com.tellato.desktop.data.ImportTracker
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** AI search against the backend stand-in: the fill after an import, its resume and the sweep's claim; Find Parts. */
class ManualEmbeddingFillerTest {
    private val org = AuthManagerTest.SEED_ORG

    private fun nulls(manualId: String) = sql("select count(*) from hf_manual_references where manual_id = ? and embedding is null", manualId).single()!!.toInt()

    /** A manual of its own (a fresh text, so no index is reused) with a parts list on page 2, imported and filled. */
    private fun imported(): Pair<String, File> = runBlocking {
        // Page 1 is a section with a random title; page 2 is a parts list with one row for part
        // HP-4471-B.
        val file = ManualsTest.pdf("HYDRAULIC PUMP ${UUID.randomUUID()}\nRemove the pump and inspect the seal.", "PARTS LIST\nFIG ITEM PART NUMBER NOMENCLATURE UNITS\n1 10 HP-4471-B PUMP ASSY ....... 1")
        val planeId = sql("insert into hf_aircraft (org_id, tail_number) values (?, 'N88E') returning id", org).single()!!
        val id = ManualImporter.importManual(file, org, planeId, "N88E", "amm", "").manualId
        aiSearchReady(file.name)
        id to file
    }

    /** Waits for the Dashboard's AI-search job of [name] to end; fails when it ends in an error. */
    private suspend fun aiSearchReady(name: String) {
        val label = t("AI search · %s", name)
        // Up to 600 polls 100 ms apart, about a minute; the latest job with the label decides, and
        // error ends the test if none finishes.
        repeat(600) {
            val job = ImportTracker.jobs.value.lastOrNull { it.label == label }
            if (job != null && (job.isDone || job.error != null)) return assertEquals(null, job.error)
            delay(100)
        }
        error("$label never finished")
    }

    @BeforeTest
    fun signIn() = runBlocking {
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
    }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun anImportIsFilledAndFindPartsFindsItsSectionAndPartsRowInAnyCase() = runBlocking {
        val (id, _) = imported()
        assertEquals(0, nulls(id))
        // Keeps only this manual's hits as title and page; runBlocking is needed because the
        // lambda itself cannot suspend.
        val find = { q: String -> runBlocking { SharedStore.cloud.findPartInManuals(org, q) }.filter { it.manualId == id }.map { it.title to it.pageStart } }
        // A lower-case query finds the upper-case part number.
        assertEquals(listOf("PARTS LIST" to 2), find("hp-4471-b"))
        // Without the section's text, its parts-list row still finds it.
        sql("update hf_manual_references set body_text = '' where manual_id = ? returning id", id)
        assertEquals(listOf("PARTS LIST" to 2), find("hp-4471-b"))
        // A part number no manual contains finds nothing in the whole org.
        assertTrue(SharedStore.cloud.findPartInManuals(org, "XQ-0000-Z").isEmpty())
    }

    @Test
    fun theNextSignInResumesRowsLeftWithoutAVector() = runBlocking {
        val (id, file) = imported()
        sql("update hf_manual_references set embedding = null where manual_id = ? returning id", id)
        // remember records the manual for the resume, and clearCompleted drops the finished first
        // job, since aiSearchReady takes the latest job with the label and would otherwise return
        // at once on the old one.
        ManualEmbeddingFiller.remember(org, id, file.name)
        ImportTracker.clearCompleted()
        AuthManager.signOut()
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        aiSearchReady(file.name)
        assertEquals(0, nulls(id))
    }

    @Test
    fun anotherUsersLiveClaimIsRefusedAndTheSweepTakesAStaleOne() = runBlocking {
        val (id, file) = imported()
        val lead = sql("select id from auth.users where email = 'lead@hangar.test'").single()
        // A claim by the lead user, timed now, is a live one held by someone other than the
        // signed-in admin.
        sql("insert into hf_manual_embedding_claims (manual_id, claimed_by) values (?, ?) returning manual_id", id, lead)
        assertFalse(ManualEmbeddingFiller.claim(id, release = false))

        // Aging the claim by an hour and clearing the vectors lets the sweep take the claim over,
        // refill every row and delete the claim row afterwards.
        sql("update hf_manual_embedding_claims set claimed_at = now() - interval '1 hour' where manual_id = ? returning manual_id", id)
        sql("update hf_manual_references set embedding = null where manual_id = ? returning id", id)
        ManualEmbeddingFiller.sweep(org)
        aiSearchReady(file.name)
        assertEquals(0, nulls(id))
        assertEquals(listOf("0"), sql("select count(*) from hf_manual_embedding_claims where manual_id = ?", id))
    }
}
