/*
 * Lays out an invoice as one or more Letter-size PDF pages with PDFBox and saves it to a file. The
 * page is drawn in this order: header, bill-to and details columns, line-item table, totals, notes
 * and footer. build keeps a single mutable content stream and a top-down y cursor, and its local
 * helpers (text, rule, fact, total, footer) draw at that shared y. newPage swaps both the stream
 * and y when a table row or the totals block would pass lineBottom. rows turns invoice lines into
 * table rows through HFInvoiceJobs, and wrap and fitTo shorten text to a column width.
 */
package com.tellato.desktop.ui.invoices

import com.tellato.core.HFInvoiceJobs
import com.tellato.core.HFSalesTax
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.data.model.HFInvoiceLine
import com.tellato.desktop.util.HFNum
import java.io.File
import java.time.LocalDate
import java.util.Locale
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/**
 * Renders an invoice or estimate to a PDF with PDFBox: the shop's header block, bill-to and
 * details boxes, the job/parts table, totals and notes, with a shop-copy footer on every page.
 *
 * Text is cleaned up via [printable] because PDFBox's standard fonts can't encode every character.
 *
 * The job/parts rollup lives in [com.tellato.core.HFInvoiceJobs]; this file is only layout.
 */
object InvoicePdf {
    /**
     * The standard-14 Helvetica faces are built into PDF readers, so no font file is loaded or
     * embedded.
     */
    private val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)

    /**
     * US Letter measured in PDF points at 72 per inch (8.5 by 11 inches), the same size as
     * PDRectangle.LETTER.
     */
    private const val PAGE_W = 612f
    private const val PAGE_H = 792f
    private const val MARGIN = 54f

    /** The job/parts rollup for the invoice's lines; a blank description falls back to the kind label. */
    internal fun rows(lines: List<HFInvoiceLine>): List<HFInvoiceJobs.Row> = HFInvoiceJobs.rows(lines.map {
        // A line with a null sourceType is passed on as "manual".
        HFInvoiceJobs.Line(it.sourceType ?: "manual", it.jobKey, it.description.ifBlank { it.kindLabel }, it.quantity, it.unitCents, it.amountCents, it.partNumber)
    })

    /**
     * Generate the PDF and write it to [outFile].
     */
    fun build(
        doc: HFInvoice,
        lines: List<HFInvoiceLine>,
        shopName: String,
        customerName: String?,
        customerLines: List<String>,
        tail: String?,
        outFile: File,
    ) {
        PDDocument().use { pdf ->
            var page = PDPage(PDRectangle.LETTER)
            pdf.addPage(page)
            // cs is replaced by newPage, so the finally block only closes the stream that is
            // current at that point. Earlier streams are closed inside newPage.
            var cs = PDPageContentStream(pdf, page)
            try {
                var y = MARGIN
                // Table columns, measured from the right edge so the values never collide.
                val totalRight = PAGE_W - MARGIN
                // Worked values: totalRight is 558 and partsRight is 476, then rateRight 404,
                // hoursRight 340, descX 78, descMax 218 and noteMax 262.
                val partsRight = totalRight - 82f
                val rateRight = partsRight - 72f
                val hoursRight = rateRight - 64f
                val descX = MARGIN + 24f
                val descMax = hoursRight - 44f - descX
                val noteMax = hoursRight - descX
                // A lineBottom of 714 keeps rows above the footer, which footer draws at y 726.
                val lineBottom = PAGE_H - 78f

                // y runs top-down from the page's top edge; PDF space runs bottom-up.
                fun text(s: String, x: Float, size: Float, bold: Boolean = false, gray: Float = 0f, right: Float? = null) {
                    val font = if (bold) InvoicePdf.bold else regular
                    val safe = printable(font, s)
                    // Standard-font widths are in thousandths of the font size, so a width of 500
                    // units at size 10 is 5 points.
                    val w = font.getStringWidth(safe) / 1000f * size
                    val sx = if (right != null) right - w else x
                    cs.beginText(); cs.setFont(font, size); cs.setNonStrokingColor(gray, gray, gray)
                    // y marks the top of the text, so the baseline is PAGE_H - y - size. For
                    // example, y 54 at size 16 gives a baseline of 722.
                    cs.newLineAtOffset(sx, PAGE_H - y - size); cs.showText(safe); cs.endText()
                }

                fun fit(s: String, size: Float, maxW: Float): String = fitTo(s, size, maxW)

                fun rule(gray: Float = 0.8f) {
                    cs.setStrokingColor(gray, gray, gray); cs.setLineWidth(0.5f)
                    cs.moveTo(MARGIN, PAGE_H - y); cs.lineTo(PAGE_W - MARGIN, PAGE_H - y); cs.stroke()
                }

                // ---- Header block: shop name + document label/number. ----------------------------
                text(shopName, MARGIN, 16f, bold = true)
                // When right is given, x is ignored and the text ends at right.
                text(doc.typeLabel.uppercase(), 0f, 16f, bold = true, gray = 0.35f, right = PAGE_W - MARGIN)
                y += 26f
                text(doc.label, 0f, 11f, bold = true, gray = 0.3f, right = PAGE_W - MARGIN)
                y += 22f
                rule()
                y += 16f

                // ---- Two boxes: Bill To (customer) and Details (facts). --------------------------
                val midX = PAGE_W / 2f
                text("BILL TO", MARGIN, 8f, bold = true, gray = 0.45f)
                text("DETAILS", midX, 8f, bold = true, gray = 0.45f)
                y += 14f
                // leftY and rightY advance each column on its own, while y stays at the top of the
                // boxes.
                var leftY = y
                if (customerName != null) {
                    text(customerName, MARGIN, 11f, bold = true); leftY += 15f
                    // text always draws at y, so y is moved to leftY for each address line and
                    // then restored.
                    val saveY = y
                    customerLines.filter { it.isNotBlank() }.forEach { ln ->
                        y = leftY
                        text(fit(ln, 10f, midX - MARGIN - 10f), MARGIN, 10f, gray = 0.25f); leftY += 13f
                    }
                    y = saveY
                } else { text("—", MARGIN, 11f, gray = 0.4f); leftY += 15f }
                var rightY = y
                fun fact(k: String, v: String) {
                    val saveY = y
                    y = rightY; text(k, midX, 10f, gray = 0.45f); text(v, midX + 95f, 10f, bold = true, gray = 0.1f); rightY += 13f
                    y = saveY
                }
                if (!tail.isNullOrBlank()) fact("Aircraft", tail)
                // The Issued row always appears and shows a dash when the date is missing or
                // unparseable.
                fact("Issued", isoToShopDate(doc.issuedOn).ifBlank { "—" })
                if (isoToShopDate(doc.dueOn).isNotBlank()) fact("Due", isoToShopDate(doc.dueOn))
                if (doc.terms.isNotBlank()) fact("Terms", doc.terms)
                fact("Status", doc.statusLabel)
                // The next section starts below whichever column ends lower.
                y = maxOf(leftY, rightY) + 12f
                rule()
                y += 14f

                // ---- Line items table. -------------------------------------------------------------
                // Columns: # · Description · Hours · Rate · Parts · Line total.
                fun columnHeader() {
                    text("#", MARGIN, 8f, bold = true, gray = 0.45f)
                    text("DESCRIPTION", descX, 8f, bold = true, gray = 0.45f)
                    text("HOURS", 0f, 8f, bold = true, gray = 0.45f, right = hoursRight)
                    text("RATE", 0f, 8f, bold = true, gray = 0.45f, right = rateRight)
                    text("PARTS", 0f, 8f, bold = true, gray = 0.45f, right = partsRight)
                    text("LINE TOTAL", 0f, 8f, bold = true, gray = 0.45f, right = totalRight)
                    y += 14f; rule(gray = 0.9f); y += 8f
                }

                fun footer() {
                    // The footer sits at a fixed y of 726, which puts its baseline at 58. The
                    // cursor is saved and restored so table layout can continue afterwards.
                    val saved = y; y = PAGE_H - 66f
                    text(if (doc.inQuickBooks) "Shop copy — the customer's copy is the one sent from QuickBooks." else "Shop copy.", MARGIN, 8f, gray = 0.55f)
                    y = saved
                }

                // Close the current page with its footer and start a continuation page.
                fun newPage(withHeader: Boolean) {
                    footer()
                    // The finished page's stream must be closed before cs points at the new page's
                    // stream.
                    cs.close()
                    page = PDPage(PDRectangle.LETTER)
                    pdf.addPage(page)
                    cs = PDPageContentStream(pdf, page)
                    y = MARGIN
                    text(shopName, MARGIN, 10f, bold = true)
                    text(doc.label + " (continued)", 0f, 10f, bold = true, gray = 0.35f, right = PAGE_W - MARGIN)
                    y += 18f
                    rule()
                    y += 12f
                    if (withHeader) columnHeader()
                }
                columnHeader()

                for (r in rows(lines)) {
                    val desc = wrap(r.description, 10f, descMax, 2)
                    // Part labels identical to the row description are dropped, and each remaining
                    // label wraps to at most three small lines.
                    val cont = r.parts.map { HFInvoiceJobs.partLabel(it) }.filter { it != r.description }.flatMap { wrap(it, 8.5f, noteMax, 3) }
                    // Example: two description lines and one part line give 26 + 11 + 5 = 42
                    // points.
                    val rowH = desc.size * 13f + cont.size * 11f + 5f
                    // Height is checked before any cell is drawn, so a row that fits a page is
                    // never split across two pages.
                    if (y + rowH > lineBottom) newPage(withHeader = true)
                    // Number and amount cells are drawn at the row's top y, before the description
                    // lines move y down.
                    text(r.number.toString(), MARGIN, 10f, gray = 0.35f)
                    text(r.hours?.let { "%.2f".format(Locale.ROOT, it) } ?: "—", 0f, 10f, gray = 0.25f, right = hoursRight)
                    text(r.rateCents?.let(::cents) ?: "—", 0f, 10f, gray = 0.25f, right = rateRight)
                    text(if (r.partsCents != 0L) cents(r.partsCents) else "—", 0f, 10f, gray = 0.25f, right = partsRight)
                    text(cents(r.totalCents), 0f, 10f, bold = true, right = totalRight)
                    desc.forEach { text(it, descX, 10f, gray = 0.1f); y += 13f }
                    cont.forEach { text(it, descX, 8.5f, gray = 0.45f); y += 11f }
                    y += 5f
                }

                // ---- Totals box, right-aligned. ----------------------------------------------------
                val totalsH = 33f + (if (doc.taxCents != 0L) 15f else 0f) + 20f + (if (doc.owedCents > 0 && doc.status != "draft") 15f else 0f) + (if (doc.notes.isNotBlank()) 39f else 0f)
                if (y + totalsH > lineBottom) newPage(withHeader = false)
                y += 6f; rule(); y += 12f

                fun total(k: String, v: String, big: Boolean = false) {
                    text(k, 0f, if (big) 12f else 10f, bold = big, gray = if (big) 0f else 0.4f, right = totalRight - 115f)
                    text(v, 0f, if (big) 13f else 10f, bold = true, right = totalRight)
                    y += if (big) 20f else 15f
                }
                total("Subtotal", cents(doc.subtotalCents))
                // The tax line only appears when the invoice carries tax.
                if (doc.taxCents != 0L) {
                    // taxScope "parts" is labelled parts only and any other scope all lines. A
                    // null rate gives the plain label "Tax".
                    val taxLabel = doc.taxRateMpct?.let { "Sales tax ${HFSalesTax.formatPercent(it)}% " + if (doc.taxScope == "parts") "(parts only)" else "(all lines)" } ?: "Tax"
                    total(taxLabel, cents(doc.taxCents))
                }
                total("Total", cents(doc.totalCents), big = true)
                // Drafts never show a balance line, even when money is owed.
                if (doc.owedCents > 0 && doc.status != "draft") total("Balance due", cents(doc.owedCents))

                if (doc.notes.isNotBlank()) {
                    y += 10f; text("NOTES", MARGIN, 8f, bold = true, gray = 0.45f); y += 13f
                    // Notes are flattened and cut down to a single line across the full content
                    // width.
                    text(fit(doc.notes, 10f, PAGE_W - MARGIN - MARGIN), MARGIN, 10f, gray = 0.2f); y += 16f
                }

                footer()
            } finally {
                // The current stream is closed whether drawing finishes or throws, and the save
                // below only runs after it closes.
                cs.close()
            }
            pdf.save(outFile)
        }
    }

    /**
     * Replace characters the given standard font can't draw. PDFBox's built-in fonts only cover
     * a Latin encoding; out-of-range codepoints would throw on showText. Line breaks and tabs
     * become spaces, and any character the font can't encode becomes "?".
     */
    internal fun printable(font: PDType1Font, s: String): String {
        // Line breaks and tabs become spaces before the encode test, so they are not turned into
        // "?".
        val flat = s.replace("\n", " ").replace("\r", " ").replace("\t", " ")
        val out = StringBuilder()
        var i = 0
        while (i < flat.length) {
            // The loop steps by code point, so a surrogate pair is tested as one character and
            // becomes a single "?".
            val cp = Character.codePointAt(flat, i)
            val ch = String(Character.toChars(cp))
            // font.encode throws for a character the font cannot encode, and runCatching turns
            // that into a yes or no.
            val ok = runCatching { font.encode(ch) }.isSuccess
            out.append(if (ok) ch else "?")
            i += Character.charCount(cp)
        }
        return out.toString()
    }

    /**
     * Measures with the regular face, whichever face later draws the text.
     */
    private fun width(s: String, size: Float): Float = regular.getStringWidth(s) / 1000f * size

    /** Clamp a single string to [maxW], appending … if it has to be cut. */
    private fun fitTo(s: String, size: Float, maxW: Float): String {
        var t = printable(regular, s)
        // Text that already fits comes back unchanged, apart from the printable cleanup.
        if (width(t, size) <= maxW) return t
        // Characters are removed one at a time until the text plus the ellipsis fits. It never
        // goes below three characters, so a very narrow width still yields three characters and
        // the ellipsis.
        while (t.length > 3 && width(t + "…", size) > maxW) t = t.dropLast(1)
        return "$t…"
    }

    /** Word-wrap to lines no wider than [maxW], at most [maxLines]; the last absorbs overflow. */
    internal fun wrap(s: String, size: Float, maxW: Float, maxLines: Int): List<String> {
        val words = printable(regular, s).trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Blank input returns one empty line, so the caller still reserves one description line.
        if (words.isEmpty()) return listOf("")
        val lines = ArrayList<String>()
        var cur = ""
        var i = 0
        while (i < words.size) {
            val w = words[i]
            val test = if (cur.isEmpty()) w else "$cur $w"
            // A word is accepted when the current line is empty even if it is wider than maxW. The
            // final map below shortens such lines.
            if (width(test, size) <= maxW || cur.isEmpty()) { cur = test; i++ } else {
                // When only the last allowed line is left, wrapping stops and every remaining word
                // is carried into rest.
                if (lines.size == maxLines - 1) break
                lines.add(cur); cur = ""
            }
        }
        // rest is the current line plus all unused words, and fitTo ends it with an ellipsis if
        // needed. With maxLines 2, for example, any words past the second line are cut there.
        val rest = (listOf(cur) + words.drop(i)).filter { it.isNotEmpty() }.joinToString(" ")
        if (rest.isNotEmpty()) lines.add(fitTo(rest, size, maxW))
        // Lines still wider than maxW, such as a single very long word, are ellipsized here.
        return lines.map { ln -> if (width(ln, size) > maxW) fitTo(ln, size, maxW) else ln }
    }

    private fun cents(v: Long): String = HFNum.money(v)

    @Suppress("unused")
    private fun trimNum(v: Double): String = HFNum.fieldNum(v)

    /** ISO `yyyy-MM-dd` → MM/DD/YYYY (shop tab date); "" if unparseable. */
    internal fun isoToShopDate(iso: String?): String {
        if (iso == null) return ""
        // Only the first ten characters are kept, so any time part after the date is ignored.
        val s = iso.take(10)
        return runCatching {
            // LocalDate.parse throws on malformed input, and runCatching maps that to "".
            val d = LocalDate.parse(s)
            "%02d/%02d/%04d".format(d.monthValue, d.dayOfMonth, d.year)
        }.getOrDefault("")
    }
}
