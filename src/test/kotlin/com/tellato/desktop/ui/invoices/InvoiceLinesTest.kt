/*
 * Checks pure invoice-line rules with no database. HFInvoiceJobDraft.labourLines turns time
 * entries per job into unbilled labour lines, HFInvoiceJobs.rows and partLabel build the printed
 * per-job rows, and InvoiceRules.invoicesCsv writes the export. Inputs are built in memory and
 * compared as descriptions, quantities, cents and CSV text.
 */
package com.tellato.desktop.ui.invoices

import com.tellato.core.HFInvoiceJobs
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.data.model.HFInvoiceJobDraft
import com.tellato.desktop.data.model.HFInvoiceLine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The pure rules behind an invoice's lines: unbilled labour, the printed job rows and the CSV. */
class InvoiceLinesTest {
    /**
     * A billed labour line carrying its hours, job key and position.
     */
    private fun billedLabour(hours: Double, jobKey: String?, position: Int?) =
        HFInvoiceLine("l", "o", "i", quantity = hours, sourceType = "labor", jobKey = jobKey, position = position)

    /**
     * Wraps the billed lines as one earlier invoice and passes a set holding "squawk:b", a title
     * function and rate "95". Each result is reduced to description, qty and job key, and a null
     * result stays null.
     */
    private fun labour(entries: List<Pair<String?, Int>>, billed: List<HFInvoiceLine>?) =
        HFInvoiceJobDraft.labourLines(entries, billed?.let { listOf(it) }, setOf("squawk:b"), { "Title of $it" }, "95")
            ?.map { Triple(it.description, it.qty, it.jobKey) }

    @Test
    fun labourLinesBillOnlyWhatIsLeftPerJob() {
        // No entries gives an empty list, while entries with no billed list give null.
        assertEquals(emptyList(), labour(emptyList(), null))
        assertNull(labour(listOf("squawk:a" to 60), null))
        // squawk:a is 1 h − 0.5 billed = 0.5, titled. squawk:b is 2 h, plain "Labour". The keyless
        // 15 min is 0.25. squawk:c is 0.5 − 0.5, so it has no line.
        assertEquals(
            listOf(Triple("Labour — Title of squawk:a", "0.5", "squawk:a"), Triple("Labour", "2", "squawk:b"), Triple("General labour", "0.25", null)),
            labour(listOf("squawk:a" to 60, "squawk:b" to 120, null to 15, "squawk:c" to 30), listOf(billedLabour(0.5, "squawk:a", 0), billedLabour(0.5, "squawk:c", 1))),
        )
        // Billed labour that names no job and no position can only come off the total.
        assertEquals(listOf(Triple("Labour", "1.5", null)), labour(listOf("squawk:a" to 120), listOf(billedLabour(0.5, null, null))))
    }

    @Test
    fun rowsGroupAJobsLinesInFirstSeenOrderAndKeepKeylessLinesAlone() {
        // The amount is round(qty × unit), e.g. 2.0 × 1100 = 2200.
        fun line(type: String, key: String?, desc: String, qty: Double, unit: Long, pn: String? = null) =
            HFInvoiceJobs.Line(type, key, desc, qty, unit, Math.round(qty * unit), pn)
        val filter = line("part", "squawk:a", "Oil filter", 2.0, 1100, "CH48110")
        val rows = HFInvoiceJobs.rows(listOf(
            line("squawk", "squawk:a", "Oil leak", 1.5, 9500), line("manual", null, "Shop supplies", 1.0, 1200),
            line("work_log", "work_log:b", "Wash", 1.0, 9500), filter, line("labor", "squawk:a", "Labour", 0.5, 9500),
        ))
        // squawk:a's three lines fold into the first row, "Oil leak". The keyless line keeps a row
        // of its own, and rows follow first-seen order.
        assertEquals(listOf("Oil leak", "Shop supplies", "Wash"), rows.map { it.description })
        assertEquals(listOf(1, 2, 3), rows.map { it.number })
        val leak = rows.first()
        // Hours are 1.5 + 0.5 at 9500 and parts are 2200, so the total is 14250 + 4750 + 2200 =
        // 21200.
        assertEquals(listOf(2.0, 9500L, 2200L, 21200L), listOf(leak.hours, leak.rateCents, leak.partsCents, leak.totalCents))
        assertNull(rows[1].hours)
        assertEquals("2 × Oil filter (P/N CH48110)", HFInvoiceJobs.partLabel(filter))
    }

    @Test
    fun csvQuotesCellsAndWritesCentsAsDecimals() {
        val docs = listOf(
            HFInvoice("1", "o", invoiceNumber = "1001", customerId = "c", planeId = "p", status = "partial", subtotalCents = 12345, totalCents = 12345, balanceCents = -5),
            HFInvoice("2", "o", docType = "quote", terms = "Net \"30\"", totalCents = 100),
        )
        // Lookups map ids to customer and aircraft names, with null when unknown.
        val csv = InvoiceRules.invoicesCsv(docs, { if (it == "c") "Skyline, LLC" else null }, { if (it == "p") "N16X" else null }, InvoicePdf::isoToShopDate)
        // 12345 cents prints as 123.45 and −5 as −0.05. Cells with commas or quotes are quoted,
        // with inner quotes doubled. dropLast removes the empty piece after the final line break.
        assertEquals(listOf(
            "Number,Type,Status,Customer,Aircraft,Issued,Due,Terms,Subtotal,Tax,Total,Balance",
            "1001,Invoice,Part paid,\"Skyline, LLC\",N16X,,,,123.45,0.00,123.45,-0.05",
            ",Quote,Draft,,,,,\"Net \"\"30\"\"\",0.00,0.00,1.00,0.00",
        ), csv.lines().dropLast(1))
    }
}
