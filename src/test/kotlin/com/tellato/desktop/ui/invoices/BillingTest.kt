/*
 * Drives billing through SharedStore, InvoiceActionsCloud and the draft helpers. Rows are seeded
 * with raw SQL through AuthManagerTest's sql, and the store is reloaded with pullSnapshot before
 * in-memory checks. Each test signs in as the admin and waits for the first load. Teardown deletes
 * every QuickBooks connection, plus the squawks and work logs of planes with tails starting N16,
 * before signing out. Money is in cents in the tables and in dollars as doubles in the costing
 * view.
 */
package com.tellato.desktop.ui.invoices

import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthManagerTest
import com.tellato.desktop.data.AuthManagerTest.Companion.sql
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.SharedStore.CreateResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** Work orders, invoices, QuickBooks and the costing view against the backend stand-in (stubs/supabase). */
class BillingTest {
    private val org = AuthManagerTest.SEED_ORG

    /**
     * sql returns one nullable value here, and !! requires the insert to return an id.
     */
    private fun plane(tail: String) = sql("insert into hf_aircraft (org_id, tail_number) values (?, ?) returning id", org, tail)!!

    @BeforeTest
    fun signIn() = runBlocking {
        AuthManager.signIn("admin@hangar.test", "hangarflow")
        repeat(100) { if (!SharedStore.state.value.hasLoadedOnce) delay(100) }
    }

    @AfterTest
    fun signOut() = runBlocking {
        sql("delete from hf_qbo_connections")
        // 'N16%' matches every tail this class creates (N16WO, N16DR, N16FI). The table names come
        // from this fixed list.
        for (table in listOf("hf_squawks", "hf_work_logs")) sql("delete from $table where plane_id in (select id from hf_aircraft where tail_number like 'N16%')")
        AuthManager.signOut()
    }

    @Test
    fun openWorkOrderForPlaneSkipsClosedOrders() = runBlocking {
        val p = plane("N16WO")
        // Order 1 is in progress and order 2 is closed on the same plane, so only number 1 may be
        // returned.
        sql("insert into hf_work_orders (org_id, plane_id, wo_number, status) values (?, ?, 1, 'in_progress'), (?, ?, 2, 'closed')", org, p, org, p)
        // The rows went straight into the database, so the store sees them only after a snapshot
        // pull.
        SharedStore.pullSnapshot(org)
        assertEquals(1, SharedStore.openWorkOrderForPlane(p)?.woNumber)
    }

    @Test
    fun markPaidUnpaidAndDeleteWriteTheInvoice() = runBlocking {
        val id = sql("insert into hf_invoices (org_id, status, total_cents, balance_cents) values (?, 'sent', 5000, 5000) returning id", org)!!
        // true sets the status to paid with a zero balance. false restores sent, and the balance
        // becomes the 5000 passed in.
        InvoiceActionsCloud.markPaid(id, true, 5000)
        assertEquals("paid 0", sql("select status || ' ' || balance_cents from hf_invoices where id = ?", id))
        InvoiceActionsCloud.markPaid(id, false, 5000)
        assertEquals("sent 5000", sql("select status || ' ' || balance_cents from hf_invoices where id = ?", id))
        InvoiceActionsCloud.delete(id)
        assertNull(sql("select id from hf_invoices where id = ?", id))
        // Deleting an id that is already gone throws with a message instead of passing silently.
        val e = assertFailsWith<IllegalStateException> { InvoiceActionsCloud.delete(id) }
        assertEquals("That document wasn't deleted — you may not have permission to remove it.", e.message)
    }

    @Test
    fun aSavedDraftBillsItsJobsSoTheNextDraftOffersThemNoMore() = runBlocking {
        val p = plane("N16DR")
        val sq = sql("insert into hf_squawks (org_id, plane_id, title, status) values (?, ?, 'Oil leak', 'resolved') returning id", org, p)
        sql("insert into hf_squawks (org_id, plane_id, title) values (?, ?, 'Open squawk')", org, p)
        sql("insert into hf_work_logs (org_id, plane_id, title, status) values (?, ?, 'Wash', 'done')", org, p)
        // 90 minutes on the resolved squawk. The open squawk has no time and is not expected among
        // the draft lines.
        sql("insert into hf_time_entries (org_id, plane_id, entry_date, minutes_worked, squawk_id) values (?, ?, current_date, 90, ?)", org, p, sq)
        val shelf = sql("insert into hf_part_locations (org_id, part_number) values (?, 'CH48110') returning id", org)
        sql("insert into hf_part_costs (part_location_id, org_id, unit_cost_cents) values (?, ?, 2000)", shelf, org)
        sql("insert into hf_part_usages (org_id, part_location_id, part_name, quantity, plane_id, squawk_id) values (?, ?, 'Oil filter', 1, ?, ?)", org, shelf, p, sq)
        // Sets a rate of 10000 cents an hour and a 10% parts markup. on conflict do nothing keeps
        // settings the org already has.
        sql("insert into hf_billing_settings (org_id, default_labor_rate_cents, default_parts_markup_pct) values (?, 10000, 10) on conflict do nothing", org)
        SharedStore.pullSnapshot(org)

        val lines = draftLines(p)
        // The squawk with its part, then the work log with no time, left out until hours are typed.
        assertEquals(listOf("Oil leak" to "1.5", "Oil filter" to "1", "Wash — no time logged, enter hours" to "0"), lines.map { it.description to it.qty })
        assertEquals(listOf(true, true, false), lines.map { it.include })
        // 1.5 × 10000 = 15000, and a 2000-cent part with 10% markup is 2200.
        assertEquals(listOf(15000L, 2200L), lines.take(2).map { it.amountCents })

        saveDraft(p, null, lines)
        // After saving, only the work log remains unbilled, so a new draft offers just that line.
        assertEquals(listOf("Wash"), SharedStore.billableSplitForInvoice(p).loose.map { it.description })
        assertEquals(listOf("Wash — no time logged, enter hours"), draftLines(p).map { it.description })
        // 15000 + 2200 = 17200. The excluded work log adds nothing.
        assertEquals("draft 17200", sql("select status || ' ' || total_cents from hf_invoices where plane_id = ?", p))
    }

    @Test
    fun quickBooksImportPushAndSend() = runBlocking {
        // With no connection row, the import is refused.
        assertEquals(CreateResult.Error("QuickBooks isn't connected. Connect it in Settings first."), SharedStore.quickBooksImportCustomers())
        sql("insert into hf_qbo_connections (org_id, company_name) values (?, 'Blue Ridge Books')", org)
        assertEquals(CreateResult.Success, SharedStore.quickBooksImportCustomers())
        // Importing twice leaves three customers with QuickBooks ids, not duplicates.
        assertEquals(CreateResult.Success, SharedStore.quickBooksImportCustomers())
        val customers = SharedStore.state.value.customers.filter { it.qboCustomerId != null }
        assertEquals(listOf("58", "61", "73"), customers.mapNotNull { it.qboCustomerId }.sorted())

        val dana = customers.single { it.name == "Dana Whitfield" }.id
        // A company invoice numbered Q-7 already exists on the QuickBooks side for customer 61.
        sql("insert into hf_qbo_company_invoices (org_id, doc_number, customer_qbo_id, total_cents) values (?, 'Q-7', '61', 100)", org)
        val id = sql("insert into hf_invoices (org_id, invoice_number, customer_id, total_cents) values (?, 'Q-7', ?, 7500) returning id", org, dana)!!
        // Sending is refused until the invoice has been pushed.
        assertEquals(CreateResult.Error("Push it to QuickBooks before sending it."), SharedStore.quickBooksSendInvoice(id))
        // The taken number Q-7 is replaced by 1001, with a warning.
        assertEquals(listOf("Number Q-7 is taken in QuickBooks, so it went in as 1001."), SharedStore.quickBooksPushInvoiceDetailed(id).warnings)
        val pushed = SharedStore.state.value.invoices.single { it.id == id }
        assertEquals("1001", pushed.qboDocNumber)
        assertEquals(true, pushed.inQuickBooks)
        assertEquals(CreateResult.Success, SharedStore.quickBooksSendInvoice(id))
        // A send sets the status to sent and records the email status.
        assertEquals("sent EmailSent", sql("select status || ' ' || qbo_email_status from hf_invoices where id = ?", id))
    }

    @Test
    fun visitCostingMarginIsRevenueLessLaborAndParts() = runBlocking {
        val p = plane("N16FI")
        // The user pay-16 earns 3000 cents an hour and logs 120 minutes on the plane.
        sql("insert into hf_employee_pay (user_id, org_id, hourly_rate_cents) values ('pay-16', ?, 3000)", org)
        sql("insert into hf_time_entries (org_id, user_id, plane_id, entry_date, minutes_worked) values (?, 'pay-16', ?, current_date, 120)", org, p)
        val inv = sql("insert into hf_invoices (org_id, plane_id, status, subtotal_cents, total_cents) values (?, ?, 'sent', 40000, 40000) returning id", org, p)
        sql("insert into hf_invoice_lines (org_id, invoice_id, source_type, amount_cents) values (?, ?, 'labor', 30000), (?, ?, 'part', 10000)", org, inv, org, inv)
        val shelf = sql("insert into hf_part_locations (org_id, part_number) values (?, 'MS28775') returning id", org)
        sql("insert into hf_part_costs (part_location_id, org_id, unit_cost_cents) values (?, ?, 2500)", shelf, org)
        sql("insert into hf_part_usages (org_id, part_location_id, quantity, plane_id) values (?, ?, 2, ?)", org, shelf, p)

        val c = SharedStore.cloud.fetchVisitCosting(org).single { it.planeId == p }
        // Labour cost is 2 h × 30.00 = 60, parts cost is 2 × 25.00 = 50, and the margin is 400 −
        // 60 − 50 = 290.
        assertEquals(listOf(400.0, 300.0, 100.0, 60.0, 50.0, 290.0), listOf(c.revenue, c.invoicedLabor, c.invoicedParts, c.laborCost, c.partsCost, c.margin))
    }
}
