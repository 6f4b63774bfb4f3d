/*
 * Exercises plane workflows through the shared app store while signed in as the seeded admin.
 * Results are checked both in SharedStore's state and directly in the Postgres rows behind it.
 * Each test first calls signedIn, which waits for the first snapshot load. It then drives store
 * functions or UI-level helpers such as submitNewPlane, saveScheduleCard and the scheduled-item
 * actions, and uses sql to prove what was written. signOut runs after every test, so each test
 * starts from a signed-out AuthManager.
 */
package com.tellato.desktop.ui.planes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.tellato.core.model.HFScheduledMaintItem
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.archivePlane
import com.tellato.desktop.data.createPlane
import com.tellato.desktop.data.updatePlane
import com.tellato.desktop.ui.controlcenter.WizardStep
import com.tellato.desktop.ui.controlcenter.submitNewPlane
import com.tellato.desktop.ui.schedule.RemoveScheduledItem
import com.tellato.desktop.ui.schedule.UpsertAddedItem
import com.tellato.desktop.ui.schedule.UpsertToggledItem
import com.tellato.desktop.util.HFExportOps
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.sql.DriverManager
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Planes tab, the Add Plane wizard and scheduled items against the backend stand-in. */
class PlanesTest {
    private val org = AuthManagerTest.SEED_ORG

    /** Reads or changes the stand-in's database behind the app's back; the first column of each row. */
    private fun sql(statement: String, vararg params: Any?): List<String?> =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${System.getenv("STUB_PG_PORT") ?: "54322"}/hangar", "postgres", "").use { c ->
            c.prepareStatement(statement).use { st ->
                params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
                // execute returns false for writes that yield no result set, which give an empty
                // list; a query, or an insert with RETURNING, gives one string per row.
                if (!st.execute()) emptyList() else st.resultSet.use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
            }
        }

    /**
     * Polls every 100 ms, up to 100 times, for the first snapshot; the assertion fails the test if
     * nothing has loaded after about ten seconds.
     */
    private suspend fun signedIn() {
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
        assertTrue(SharedStore.state.value.hasLoadedOnce)
    }

    /**
     * single throws unless exactly one loaded plane has this exact tail, so lookups also catch
     * duplicates and tails stored in an unnormalised form.
     */
    private fun plane(tail: String) = SharedStore.state.value.planes.single { it.tailNumber == tail }

    @AfterTest
    fun signOut() = runBlocking { AuthManager.signOut() }

    @Test
    fun createPlaneTrimsAndUppercasesAndRefusesBlankOrTakenTails() = runBlocking {
        signedIn()
        // The padded, lowercase tail must be stored trimmed and uppercased, since plane finds it
        // only by the uppercased form.
        assertEquals(SharedStore.CreateResult.Success, SharedStore.createPlane(" n512ab ", "", "#FFFFFF", "Cessna", "182T", "", "", "", "", ""))
        assertEquals("Cessna", plane("N512AB").manufacturer)
        // A tail of only spaces trims to empty and is refused.
        assertIs<SharedStore.CreateResult.Error>(SharedStore.createPlane("  ", "", "", "", "", "", "", "", "", ""))
        // The same tail in different case counts as taken, so the duplicate check ignores case.
        assertIs<SharedStore.CreateResult.Error>(SharedStore.createPlane("n512AB", "", "", "", "", "", "", "", "", ""))
        // Exactly one row matches either the uppercased tail or an empty tail, so neither refused
        // call wrote a row.
        assertEquals(listOf("1"), sql("select count(*) from hf_aircraft where upper(tail_number) in ('N512AB', '')"))
    }

    /**
     * Short builders for the many MutableState arguments submitNewPlane takes.
     */
    private fun s() = mutableStateOf("")
    private fun <T> s(v: T) = mutableStateOf(v)

    /** Runs the wizard's Create with [tail], [hours] and [arrival]; the other fields blank. */
    private suspend fun submit(tail: String, hours: String, arrival: String, recalled: List<String>, suggested: List<String>, ticked: Set<String>): MutableState<WizardStep> {
        // The wizard starts on Details; submitNewPlane moves this state on, and the tests read
        // where it ended.
        val step = s(WizardStep.Details)
        val manuals = SharedStore.state.value.manuals
        // Arguments are positional and must keep submitNewPlane's order. Recalled and suggested
        // ids are filtered from the loaded manuals, so an id missing from the snapshot simply
        // drops out.
        submitNewPlane(
            manuals.filter { it.id in recalled }, manuals.filter { it.id in suggested }, s(tail), s("Skylane"), s("#FFFFFF"),
            s("Cessna"), s("182T"), s(), s(), s(), s(), s(), s<String?>(null), s(arrival), s(false), s(), s(), s(),
            s(hours), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(), s(ticked), step, s(false), s<String?>(null),
        )
        return step
    }

    @Test
    fun wizardCreatesThePlaneWithItsTimesDatesAndManuals() = runBlocking {
        signedIn()
        // One manual is tied to the new tail and two to another tail, so those two reach the
        // wizard only through the suggested list.
        for ((id, tail) in listOf("m-recalled" to "N77WZ", "m-ticked" to "N1", "m-left" to "N1")) {
            sql("insert into hf_manuals (id, org_id, plane_tail_number, title) values (?, ?, ?, ?)", id, org, tail, id)
        }
        // Rows inserted directly are invisible to the store until a fresh snapshot is pulled.
        SharedStore.pullSnapshot(org)
        // Recalled manuals are assigned outright, but of the suggested ones only the ticked id is,
        // so m-left must not appear.
        val step = submit(" n77wz", "1,520.4", "7/13/2026", listOf("m-recalled"), listOf("m-ticked", "m-left"), setOf("m-ticked"))
        assertEquals(WizardStep.AskImport, step.value)
        val p = plane("N77WZ")
        // Hours with a thousands separator parse: "1,520.4" gives 1520.4.
        assertEquals(1520.4, p.currentHours)
        // An arrival typed month/day/year is stored in ISO year-month-day form.
        assertEquals("2026-07-13", p.arrivalDate)
        assertEquals(setOf("m-recalled", "m-ticked"), SharedStore.cloud.fetchManualAssignments(org).filter { it.planeId == p.id }.map { it.manualId }.toSet())

        // Hours that don't parse, such as "12a", don't block creation; the plane is made with no
        // hours and no times-as-of stamp, and a blank arrival is accepted.
        assertEquals(WizardStep.AskImport, submit("N78WZ", "12a", "", emptyList(), emptyList(), emptySet()).value)
        assertNull(plane("N78WZ").currentHours)
        assertNull(plane("N78WZ").timesAsOf)
    }

    @Test
    fun scheduleCardSaveClearsABlankDeadlineAndKeepsTheRest() = runBlocking {
        signedIn()
        SharedStore.createPlane("N61SC", "Baron", "#FF0000", "", "", "", "", "", "", "")
        // Both an arrival and a deadline are set, plus inspection and type text, so the save below
        // can be checked for what it clears and what it keeps.
        SharedStore.updatePlane(plane("N61SC").id, "N61SC", "Baron", "#FF0000", "2026-07-01", "2026-08-01", "Annual", "Piston twin")
        val saving = s(true)
        // The deadline is a single space, which the save treats as blank and clears; saving starts
        // true and must end false.
        saveScheduleCard(plane("N61SC"), s("07/13/2026"), s(" "), saving)
        val p = plane("N61SC")
        assertEquals("2026-07-13", p.arrivalDate)
        assertNull(p.deadlineDate)
        // Fields the card doesn't edit must survive the save.
        assertEquals(listOf("Annual", "Piston twin", "Baron", "#FF0000"), listOf(p.incomingInspection, p.aircraftType, p.displayName, p.outlineHex))
        assertFalse(saving.value)
    }

    @Test
    fun scheduledItemsAreStoredAndArchivingKeepsTheRow() = runBlocking {
        signedIn()
        SharedStore.createPlane("N71SI", "", "", "", "", "", "", "", "", "")
        val item = HFScheduledMaintItem("i1", "Oil change")
        // Each call builds an action object and invokes it at once. The toggle replaces the entry
        // with the same id instead of adding a second one.
        UpsertAddedItem(plane("N71SI"), item)()
        UpsertToggledItem(plane("N71SI"), item.copy(done = true))()
        assertEquals(listOf(item.copy(done = true)), plane("N71SI").scheduledMaintenance)
        // Removing the only item leaves an empty list rather than null.
        RemoveScheduledItem(plane("N71SI"), item)()
        assertEquals(emptyList(), plane("N71SI").scheduledMaintenance)

        assertEquals(SharedStore.CreateResult.Success, SharedStore.archivePlane(plane("N71SI").id))
        assertTrue(SharedStore.state.value.planes.none { it.tailNumber == "N71SI" })
        // The row stays in the table with its archive flag set, while the store's plane list drops
        // it.
        assertEquals(listOf("true"), sql("select is_archived::text from hf_aircraft where tail_number = 'N71SI'"))
    }

    @Test
    fun exportWorkLogsPdfHoldsTheShopTailAndTitles() = runBlocking {
        signedIn()
        SharedStore.createPlane("N81EX", "", "", "", "", "", "", "", "", "")
        val p = plane("N81EX")
        // The newline in the details checks that multi-line text reaches the PDF.
        sql("insert into hf_work_logs (org_id, plane_id, title, details) values (?, ?, 'Replace brake pads', 'Left main\nright main')", org, p.id)
        sql("insert into hf_work_logs (org_id, plane_id, title, status) values (?, ?, 'Adjust idle', 'done')", org, p.id)
        // Pulled so the store's workLogs hold the inserted rows before export.
        SharedStore.pullSnapshot(org)
        val file = HFExportOps.exportWorkLogsPdf(p, SharedStore.state.value.workLogs.filter { it.planeId == p.id }, org)
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        // The first expected string is the seeded shop's business name, which shows the export
        // reads the organisation's name.
        for (want in listOf("Blue Ridge Aviation Services", "N81EX", "Replace brake pads", "Adjust idle", "Left main right main")) {
            // Whitespace runs collapse to one space, so wrapped lines and the details' newline
            // compare as "Left main right main"; on failure the whole text is printed.
            assertTrue(want in text.replace(Regex("\\s+"), " "), "$want in $text")
        }
    }
}
