/*
 * Checks part-release records through PartReleaseCloud while signed in as the lead user. save,
 * reject, accept and delete each return null on success or a user-facing message, and the test
 * re-reads the record with fetch after each step. A second case uploads a scan and reads it back
 * over HTTP through its signed URL.
 */
package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Part releases (CC Receiving) against the backend stand-in. */
class PartReleaseCloudTest {
    private val org = AuthManagerTest.SEED_ORG
    /**
     * A getter, so each use yields a fresh ISO-8601 instant.
     */
    private val now get() = Instant.now().toString()

    @BeforeTest
    fun signIn() = runBlocking { AuthManager.signIn("lead@hangar.test", "hangarflow") }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    /**
     * Fetches all of the org's releases and picks this id. single throws if the id is absent or
     * appears more than once.
     */
    private suspend fun stored(id: String) = PartReleaseCloud.fetch(org).single { it.id == id }

    @Test
    fun aReleaseIsCheckedClearedOnEditAcceptedAfterARejectAndKeptOnceAccepted() = runBlocking {
        // The id of the signed-in user. !! fails if sign-in left no current user.
        val uid = SupabaseClientProvider.client.auth.currentUserOrNull()!!.id
        val release = HFPartRelease(UUID.randomUUID().toString(), partNumber = "AB-39", notes = "Box dented")
        // A release with no docNumber is refused with a message.
        assertEquals(
            "A FAA 8130-3 has to carry its number — without it the record can't be found again, which is the only thing it exists for.",
            PartReleaseCloud.save(org, release, uid, "Jordan Lee"),
        )
        val ok = release.copy(docNumber = "F-1139")
        assertNull(PartReleaseCloud.save(org, ok, uid, "Jordan Lee"))
        // Notes of only a space are stored as null.
        assertNull(PartReleaseCloud.save(org, ok.copy(notes = " "), uid, "Jordan Lee"))
        assertNull(stored(ok.id).notes)

        // A whitespace-only reason is refused, while a real reason sets the label to Rejected.
        assertEquals("Say why it's being rejected.", PartReleaseCloud.reject(ok, "  ", now))
        assertNull(PartReleaseCloud.reject(ok, "Tag missing", now))
        assertEquals("Rejected", stored(ok.id).statusLabel)
        // Accepting succeeds even after a reject.
        assertNull(PartReleaseCloud.accept(ok, uid, "Jordan Lee", now))
        val accepted = stored(ok.id)
        assertEquals("Accepted", accepted.statusLabel)

        assertEquals("An accepted release is evidence. Supersede it with a new one.", PartReleaseCloud.delete(accepted))
        // Deleting through the older copy, ok, returns a different message, and the record stays
        // Accepted.
        assertEquals("That release wasn't deleted — it may already be accepted, or you can't remove it.", PartReleaseCloud.delete(ok))
        assertEquals("Accepted", stored(ok.id).statusLabel)
    }

    @Test
    fun aScanIsUploadedAndReadBackByItsUrl() = runBlocking {
        val pdf = "%PDF-1.4 8130-3 scan".toByteArray()
        // The result is a pair of stored path and error, and the last argument is null.
        val (path, error) = PartReleaseCloud.uploadScan(org, pdf, "pdf", "application/pdf", null)
        assertNull(error)
        // The bytes fetched from the signed URL must match the uploaded bytes exactly.
        assertContentEquals(pdf, URL(PartReleaseCloud.signedScanURL(path!!)).readBytes())
    }
}
