package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Sign-in and crash upload against the backend stand-in and its seeded shop (stubs/supabase/seed.sql). */
class AuthManagerTest {
    /**
     * Decodes only the two hf_perf_events columns the crash check reads.
     */
    @Serializable
    private data class PerfRow(val action: String, val org_id: String)

    @Test
    fun signInTakesOrgAndRoleFromTheProfile() = runBlocking {
        AuthManager.signOut()
        AuthManager.signIn("lead@hangar.test", "hangarflow")
        val s = AuthManager.state.value
        /**
         * The state's error is the assertion message, so a failure shows why sign-in was refused.
         */
        assertTrue(s.isSignedIn, s.error)
        assertEquals(SEED_ORG, s.orgId)
        assertEquals("Blue Ridge Aviation Services", s.orgName)
        assertEquals("Lead Tech", s.roleLabel)
        AuthManager.signOut()
        assertFalse(AuthManager.state.value.isSignedIn)
    }

    @Test
    fun wrongPasswordShowsTheError() = runBlocking {
        AuthManager.signOut()
        AuthManager.signIn("admin@hangar.test", "not-the-password")
        val s = AuthManager.state.value
        assertFalse(s.isSignedIn)
        assertFalse(s.loading)
        assertEquals("Invalid login credentials", s.error)
    }

    @Test
    fun aReportedCrashIsUploadedAfterTheNextSignIn() = runBlocking {
        AuthManager.signOut()
        // The nanosecond marker makes this report unique, so single() picks its file out of any
        // leftovers.
        val marker = "boom ${System.nanoTime()}"
        // Reported while signed out, so it can only wait as a pending file.
        CrashReporter.report(IllegalStateException(marker), "test")
        val file = CrashReporter.pendingFiles().single { marker in it.readText() }
        AuthManager.signIn("tech@hangar.test", "hangarflow")
        val db = SupabaseClientProvider.client.postgrest
        var rows = emptyList<PerfRow>()
        // Polls up to 50 × 200 ms, about 10 s, sleeping only while nothing has arrived.
        repeat(50) {
            if (rows.isEmpty()) {
                delay(200)
                // The uploaded row's action is the exception's class name and message.
                rows = db.from("hf_perf_events").select { filter { eq("action", "java.lang.IllegalStateException: $marker") } }.decodeList()
            }
        }
        assertEquals(SEED_ORG, rows.single().org_id)
        // Waits up to about 5 s for the pending file to be deleted once uploaded.
        repeat(25) { if (file.exists()) delay(200) }
        assertFalse(file.exists())
        assertNotNull(AuthManager.state.value.orgId)
        AuthManager.signOut()
    }

    companion object {
        /**
         * The seeded shop's org id, which every row these tests check belongs to.
         */
        const val SEED_ORG = "00000000-0000-4000-8000-000000000001"

        /** Runs SQL behind the app's back; the first column of the first row, if any. */
        fun sql(statement: String, vararg params: Any?): String? =
            DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
                c.prepareStatement(statement).use { st ->
                    params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
                    // execute() is true only when the statement returns rows; an update yields
                    // null.
                    if (st.execute()) st.resultSet.use { if (it.next()) it.getString(1) else null } else null
                }
            }
    }
}
