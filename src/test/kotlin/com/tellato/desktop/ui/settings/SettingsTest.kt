/*
 * Runs settings flows as different seeded roles, checking results in app state and directly in
 * Postgres. The flows are password and email change, the shop logo and business fields, QuickBooks
 * connect and customer import, deactivating a user, and the activity log. Here sql returns only
 * the first column of the first row, or null. restore runs after every test and puts back each
 * seeded value the tests change, so the tests don't depend on their order.
 */
package com.tellato.desktop.ui.settings

import androidx.compose.runtime.mutableStateOf
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.SharedStore.CreateResult
import com.tellato.desktop.data.cloud.EmployeeAccessCloud
import com.tellato.desktop.data.cloud.OrgLogoCloud
import com.tellato.desktop.data.saveEquipment
import com.tellato.desktop.data.saveOrganization
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.sql.DriverManager
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Settings, Users / Roster and the Activity Log against the backend stand-in. */
class SettingsTest {
    private val org = AuthManagerTest.SEED_ORG

    /** Reads or changes the stand-in's database behind the app's back; the first column of the first row. */
    private fun sql(statement: String, vararg params: Any?): String? =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
            c.prepareStatement(statement).use { st ->
                params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
                // A statement without a result set and a query with no rows both give null.
                if (st.execute()) st.resultSet.use { if (it.next()) it.getString(1) else null } else null
            }
        }

    private suspend fun signedIn(email: String) {
        AuthManager.signIn(email, "hangarflow")
        // A failed sign-in shows its error as the failure message; unlike the load wait below,
        // that wait is not asserted.
        assertTrue(AuthManager.state.value.isSignedIn, AuthManager.state.value.error)
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
    }

    @AfterTest
    fun restore() = runBlocking<Unit> {
        AuthManager.signOut()
        // The email test changes this user's address, so it is put back by id, since the email
        // itself may differ.
        sql("update auth.users set email = 'tech@hangar.test' where id = '00000000-0000-4000-8000-000000000103'")
        // Reactivates anyone the deactivation test turned off.
        sql("update hf_user_profiles set is_active = true")
        // The export name resets to the organisation's own name.
        sql("update organizations set logo_path = null, export_name = name")
        sql("delete from hf_qbo_connections")
        sql("delete from hf_equipment where name = 'Borescope'")
    }

    @Test
    fun aShortPasswordIsRefusedAndAnEmailChangeIsStored() = runBlocking {
        signedIn("tech@hangar.test")
        val password = mutableStateOf("abc")
        val error = mutableStateOf<String?>(null)
        val changed = mutableStateOf(false)
        // The short password is refused with a message, changed stays false and the typed value
        // isn't cleared.
        submitPasswordChange(password, changed, mutableStateOf(true), mutableStateOf("abc"), error, mutableStateOf(true))
        assertEquals("Password should be at least 6 characters.", error.value)
        assertFalse(changed.value)
        assertEquals("abc", password.value)

        val pending = mutableStateOf<String?>(null)
        // The address is trimmed, and pending holds the trimmed form.
        submitEmailChange(mutableStateOf(" sam@hangar.test "), pending, mutableStateOf(true), error, mutableStateOf(true))
        assertEquals("sam@hangar.test", pending.value)
        // The new address is already in the auth users table.
        assertEquals("sam@hangar.test", sql("select email from auth.users where id = '00000000-0000-4000-8000-000000000103'"))
    }

    @Test
    fun onlyAnAdminChangesTheLogoAndTheBusinessFields() = runBlocking {
        // A blank 40 by 20 ARGB PNG built in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        // Here problem is null and prepared holds the bytes to upload.
        val (prepared, problem) = OrgLogoCloud.prepare(png, "png")
        assertNull(problem)
        // Bytes that aren't an image give a message as the pair's second part.
        assertEquals("That doesn't look like a PNG or JPG image.", OrgLogoCloud.prepare("not an image".toByteArray(), "png").second)

        signedIn("admin@hangar.test")
        assertNull(OrgLogoCloud.upload(org, prepared!!, "png"))
        // The stored logo matches the original PNG bytes, so prepare left this small image
        // unchanged.
        assertContentEquals(png, SharedStore.cloud.fetchOrgLogoBytes(org))
        // saveOrganization takes a block that sets column values and returns null on success.
        assertNull(SharedStore.saveOrganization { set("export_name", "Blue Ridge Aero") })
        assertEquals("Blue Ridge Aero", SharedStore.state.value.exportBusinessName)
        AuthManager.signOut()

        signedIn("tech@hangar.test")
        // As a tech, the upload reports that the shop record didn't change. The remove and the
        // field save are refused with their own messages, and the stored logo stays as before.
        assertEquals("The logo uploaded but the shop record didn't change — only an admin can set the logo.", OrgLogoCloud.upload(org, png, "jpg"))
        assertEquals("The logo wasn't removed — only an admin can change it.", OrgLogoCloud.remove(org))
        assertContentEquals(png, SharedStore.cloud.fetchOrgLogoBytes(org))
        assertEquals("That wasn't saved — only an admin can change the shop's details.", SharedStore.saveOrganization { set("export_name", "Sam's Shop") })
        AuthManager.signOut()

        signedIn("admin@hangar.test")
        // As admin the logo is removed, and fetching it then gives null.
        assertNull(OrgLogoCloud.remove(org))
        assertNull(SharedStore.cloud.fetchOrgLogoBytes(org))
    }

    @Test
    fun quickBooksConnectsFromTheLinkThenImportsCustomersOnce() = runBlocking {
        signedIn("admin@hangar.test")
        SharedStore.refreshQuickBooksStatus()
        assertNull(SharedStore.state.value.quickBooks)
        // Fetching the connect link with a plain GET completes the connection; afterwards the
        // status shows the connected company's name.
        val url = assertNotNull(SharedStore.quickBooksConnectUrl())
        val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, page.statusCode(), page.body())
        SharedStore.refreshQuickBooksStatus()
        assertEquals("Blue Ridge Aviation Services", SharedStore.state.value.quickBooks?.companyName)

        val msg = mutableStateOf<String?>(null)
        // Running the import twice must not duplicate: three linked customers remain.
        repeat(2) { importQuickBooksCustomers(mutableStateOf(true), mutableStateOf(false), msg) }
        assertEquals("Customers imported.", msg.value)
        assertEquals("3", sql("select count(*) from hf_customers where org_id = ? and qbo_customer_id is not null", org))
    }

    @Test
    fun theAdminDeactivatesTheTechWhoThenCantSignIn() = runBlocking {
        signedIn("admin@hangar.test")
        // refresh reloads the user list, so the changed flag shows in state.
        EmployeeAccessCloud.setActive(org, "tech@hangar.test", false)
        SharedStore.refresh()
        assertFalse(SharedStore.state.value.users.single { it.email == "tech@hangar.test" }.isActive)
        AuthManager.signOut()
        AuthManager.signIn("tech@hangar.test", "hangarflow")
        assertFalse(AuthManager.state.value.isSignedIn)
        // The deactivated user's sign-in fails with the auth server's banned error.
        assertEquals("User is banned", AuthManager.state.value.error)

        signedIn("admin@hangar.test")
        EmployeeAccessCloud.setActive(org, "tech@hangar.test", true)
        AuthManager.signOut()
        signedIn("tech@hangar.test")
        // A tech changing access gets an IllegalStateException carrying this message.
        val refused = assertFailsWith<IllegalStateException> { EmployeeAccessCloud.setActive(org, "lead@hangar.test", false) }
        assertEquals("Only an admin or a lead tech can change who has access.", refused.message)
    }

    @Test
    fun theActivityLogStartsWithTheLatestChangeAndItsActor() = runBlocking {
        signedIn("admin@hangar.test")
        // With a null id, the save adds a new item; restore deletes it afterwards.
        assertEquals(CreateResult.Success, SharedStore.saveEquipment(null, "Borescope", ""))
        // The audit log comes back newest first, so first() is the save just made.
        val first = SharedStore.cloud.fetchAuditLog(org).first()
        assertEquals("Alex Morgan" to "Added equipment \"Borescope\"", first.actorName to first.summary)
    }
}
