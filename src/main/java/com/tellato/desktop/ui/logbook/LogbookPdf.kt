package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFLogSection
import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.hfFormatLogHours
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFPdfExport
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/**
 * Client-side aircraft logbook PDF: builds a document from entries already in
 * memory and writes it to the output file.
 *
 * Pure layout + rendering — no IO besides writing to the output file. Takes
 * scalars, returns a [File]. Reuses [HFPdfExport.sanitize] for text cleanup,
 * [HFPdfExport.drawLogoTopRight] for the logo and [HFPdfExport.drawSignatureBlock]
 * for the sign-off blocks.
 */
object LogbookPdf {

    data class Aircraft(
        val tail: String,
        val displayName: String? = null,
        val makeModel: String? = null,
        val serial: String? = null,
    )

    private val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    private const val PAGE_H = 792f
    private const val MARGIN = 40f
    /**
     * LETTER is 612pt wide: 612 − 2·40 = 532.
     */
    private const val WIDTH = 532f // LETTER width minus 2*MARGIN

    /**
     * Entries eligible for the logbook PDF, grouped by log section and
     * newest-first within each section. Unsigned drafts are excluded unless
     * [includeDrafts] is true.
     */
    fun rowsForExport(entries: List<HFLogbookEntry>, includeDrafts: Boolean = false): List<HFLogbookEntry> =
        entries.filter { includeDrafts || it.isSigned }
            .sortedWith(compareBy<HFLogbookEntry> { it.logSection.ordinal }.thenByDescending { it.entryDate })

    /**
     * Freeform-body lines for one entry — reused by [build] and [buildEntry].
     */
    fun entryLines(e: HFLogbookEntry, attachments: Int): List<Line> = buildList {
        val head = when {
            e.isVoid -> "VOIDED — ${e.typeLabel}"
            !e.isSigned -> "UNSIGNED DRAFT — ${e.typeLabel}"
            else -> e.typeLabel
        }
        add(Line(head, 11f, bold = true, gray = if (e.isVoid) 0.45f else 0.0f, gap = 0f))

        val meta = buildList {
            add(shopDate(e.entryDate))
            e.aircraftTotalTime?.let { add("Total time ${hfFormatLogHours(it)}") }
            e.tachTime?.let { add("Tach ${hfFormatLogHours(it)}") }
            e.hobbsTime?.let { add("Hobbs ${hfFormatLogHours(it)}") }
        }
        add(Line(meta.joinToString("   ·   "), 9f, gray = 0.40f, gap = 1f))

        // When a reported discrepancy exists, the body is shown as its corrective action and not
        // as plain text.
        val discrepancy = e.reportedDiscrepancy?.trim().orEmpty()
        if (discrepancy.isNotEmpty()) {
            add(Line("DISCREPANCY: $discrepancy", 10f, gray = 0.10f, gap = 6f))
            add(Line("CORRECTIVE ACTION: ${e.body}", 10f, gray = 0.10f, gap = 5f))
        } else {
            add(Line(e.body, 10f, gray = 0.10f, gap = 6f))
        }

        e.discrepancies?.trim()?.takeIf { it.isNotEmpty() }?.let {
            add(Line("DISCREPANCIES PROVIDED TO THE OWNER:", 9f, bold = true, gray = 0.20f, gap = 8f))
            add(Line(it, 9.5f, gray = 0.15f, gap = 2f))
        }

        if (attachments > 0) {
            add(Line("$attachments supporting document${if (attachments == 1) "" else "s"} on file", 8.5f, gray = 0.45f, gap = 8f))
        }

        val performed = e.performedByName?.trim()
        // The performer line is left out when it matches the signer's name exactly. Only
        // performedByName is trimmed before the comparison.
        if (!performed.isNullOrEmpty() && performed != (e.signedByName ?: "")) {
            add(Line("Work performed by: $performed", 9.5f, gray = 0.20f, gap = 4f))
        }

        e.signatureBlock?.let { sig ->
            if (e.entryType.isInspection && e.isAirworthy == true) {
                add(Line(certificationSentence(e), 9.5f, gray = 0.10f, gap = 4f))
            } else if (e.entryType.isInspection && e.isAirworthy == false) {
                add(Line("The aircraft was NOT found to be in airworthy condition. A list of discrepancies was provided to the owner.", 9.5f, bold = true, gray = 0.10f, gap = 4f))
            }
            val label = if (e.entryType.isInspection && e.isAirworthy == false) "Inspected and signed by" else "Approved for return to service by"
            // A multi-line signatureBlock is split so each line gets its own 2pt gap. The label
            // only prefixes the first line.
            for (line in "$label: $sig".split('\n')) add(Line(line, 10f, bold = true, gap = 2f))
        } ?: add(Line("Not signed — this entry returns nothing to service.", 9f, bold = true, gray = 0.40f, gap = 4f))

        // The void reason is printed only for voided entries.
        if (e.isVoid) e.voidReason?.let { add(Line("VOIDED: $it", 9f, bold = true, gray = 0.35f, gap = 3f)) }
    }

    /** Certification sentence for an inspection found airworthy. */
    fun certificationSentence(e: HFLogbookEntry): String {
        val kind = e.entryType.label.lowercase()
        return "I certify that this aircraft has been inspected in accordance with a $kind and was determined to be in airworthy condition."
    }

    /**
     * Greedy word-wrap preserving hard `\n` breaks — body text may need to
     * preserve paragraph breaks (mechanic line-breaks that should stay).
     */
    fun wrap(text: String, size: Float, isBold: Boolean, maxWidth: Float = WIDTH): List<String> {
        val font = if (isBold) bold else regular
        val out = mutableListOf<String>()
        val paragraphs = text.split('\n').map { HFPdfExport.sanitize(it) }
        for (para in paragraphs) {
            val words = para.split(Regex("\\s+")).filter { it.isNotEmpty() }
            // An empty paragraph adds an empty line so blank lines in the body stay in the output.
            if (words.isEmpty()) { out.add(""); continue }
            var cur = ""
            for (word0 in words) {
                // Hard-wrap a word that's wider than the whole column.
                var word = word0
                // The word.length > 1 guard stops the loop. A single character wider than the
                // column is kept as it is.
                while (widthOf(font, size, word) > maxWidth && word.length > 1) {
                    if (cur.isNotEmpty()) { out.add(cur); cur = "" }
                    var split = word.length
                    // split never drops below 1, so each pass uses up at least one character.
                    while (split > 1 && widthOf(font, size, word.take(split)) > maxWidth) split--
                    out.add(word.take(split))
                    word = word.drop(split)
                }
                val test = if (cur.isEmpty()) word else "$cur $word"
                // The width test only pushes cur out when it is non-empty, so a word that is too
                // wide on its own still lands on a line.
                if (widthOf(font, size, test) > maxWidth && cur.isNotEmpty()) { out.add(cur); cur = word } else cur = test
            }
            if (cur.isNotEmpty()) out.add(cur)
        }
        return out
    }

    /** One logical layout line; wrapped continuation lines keep its font and gray. */
    data class Line(val text: String, val size: Float, val bold: Boolean = false, val gray: Float = 0f, val gap: Float = 0f)

    /**
     * This gives 25% leading. Size 10 text uses 12.5pt per line.
     */
    private fun lineHeight(size: Float) = size * 1.25f

    /**
     * This must wrap exactly as drawLine does, or the page-fit test in build will disagree with
     * what gets drawn.
     */
    private fun measure(lines: List<Line>): Float =
        lines.fold(0.0) { acc, l -> acc + (l.gap + wrap(l.text, l.size, l.bold).size * lineHeight(l.size)) }.toFloat()

    /**
     * Render [entries] into a PDF. [attachmentCounts] maps entry id to
     * attachment count; missing ids count as zero. [logoBytes] is drawn
     * top-right on every page via [HFPdfExport.drawLogoTopRight].
     */
    fun build(
        tail: String,
        displayName: String?,
        shopName: String?,
        entries: List<HFLogbookEntry>,
        attachmentCounts: Map<String, Int>,
        outFile: File,
        includeDrafts: Boolean = false,
        logoBytes: ByteArray? = null,
    ): File {
        val rows = rowsForExport(entries, includeDrafts)
        // This throws IllegalArgumentException before any document is created, so no output file
        // is written.
        require(rows.isNotEmpty()) { t("There are no signed entries to export yet.") }

        PDDocument().use { pdf ->
            var cs: PDPageContentStream? = null
            var y = 0f
            var pageNum = 0
            var breakPage: () -> Unit = {}
            fun drawLine(l: Line) {
                y += l.gap
                val font = if (l.bold) bold else regular
                for (s in wrap(l.text, l.size, l.bold)) {
                    // An entry taller than a page goes on over the next one, 64pt above the bottom as
                    // the fit test in the loop below.
                    if (y + lineHeight(l.size) > PAGE_H - 64f) breakPage()
                    // newPage runs before any drawLine, so cs is never null here.
                    cs!!.beginText()
                    cs!!.setFont(font, l.size)
                    cs!!.setNonStrokingColor(l.gray, l.gray, l.gray)
                    // PDF y starts at the bottom, so the baseline sits at PAGE_H − y − size.
                    cs!!.newLineAtOffset(MARGIN, PAGE_H - y - l.size)
                    cs!!.showText(s)
                    cs!!.endText()
                    y += lineHeight(l.size)
                }
            }
            fun newPage() {
                cs?.close()
                val page = PDPage(PDRectangle.LETTER)
                pdf.addPage(page)
                cs = PDPageContentStream(pdf, page)
                pageNum++
                y = MARGIN
                HFPdfExport.drawLogoTopRight(pdf, cs, logoBytes, MARGIN + WIDTH, PAGE_H - 40f, WIDTH, 36f)
                drawLine(Line(shopName?.takeIf { it.isNotBlank() } ?: "Hangar Flow", 9f, bold = true, gray = 0.45f))
                drawLine(Line("$tail — Maintenance Record", 17f, bold = true, gap = 2f))
                displayName?.takeIf { it.isNotBlank() }?.let { drawLine(Line(it, 10f, gray = 0.35f, gap = 1f)) }
                // LocalDate.toString is ISO, so shopDate always reformats it.
                drawLine(Line("Page $pageNum  ·  exported ${shopDate(LocalDate.now().toString())}", 8f, gray = 0.50f, gap = 3f))
                y += 10f
            }
            newPage()
            breakPage = { newPage() }

            var currentSection: HFLogSection? = null
            for (entry in rows) {
                if (currentSection != entry.logSection) {
                    currentSection = entry.logSection
                    // With less than 180pt left above the bottom, a new section header would be
                    // stranded, so it starts on a fresh page.
                    if (y > PAGE_H - 180f) newPage()
                    drawLine(sectionHeader(entry.logSection))
                    y += 8f
                }
                val attachments = attachmentCounts[entry.id] ?: 0
                val entryLines = entryLines(entry, attachments)
                // The whole entry is measured first and moved to a new page if it would pass 64pt
                // from the bottom. The section header is repeated so the page still shows which
                // log it is.
                if (y + measure(entryLines) > PAGE_H - 64f) {
                    newPage()
                    drawLine(sectionHeader(entry.logSection))
                    y += 8f
                }
                for (line in entryLines) drawLine(line)
                // Separator between entries.
                y += 7f
                cs!!.setStrokingColor(0.82f, 0.82f, 0.82f)
                cs.setLineWidth(0.5f)
                cs.moveTo(MARGIN, PAGE_H - y)
                cs.lineTo(MARGIN + WIDTH, PAGE_H - y)
                cs.stroke()
                y += 14f
            }
            cs?.close()
            pdf.save(outFile)
        }
        return outFile
    }

    /** Section divider for a log type, e.g. "MAINTENANCE LOG". */
    fun sectionHeader(s: HFLogSection): Line =
        Line("${s.label.uppercase()} LOG", 11f, bold = true, gray = 0.15f, gap = 6f)

    /** "MM/DD/YYYY" style; falls back to the input when it isn't an ISO date. */
    fun shopDate(iso: String): String = try {
        // take(10) lets timestamps such as "2024-05-01T10:00" parse as dates. Anything unparseable
        // is returned unchanged.
        val d = LocalDate.parse(iso.take(10))
        "%02d/%02d/%04d".format(d.monthValue, d.dayOfMonth, d.year)
    } catch (_: Throwable) { iso }

    /** Suggested save-as filename: `TellaTo-N12345-Logbook-2026-06-04-1403.pdf`. */
    fun fileName(tail: String, now: LocalDateTime = LocalDateTime.now()): String {
        val stamp = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm"))
        // Characters other than ASCII letters, digits and hyphens are removed. "N-123 AB" becomes
        // "N-123AB".
        return "TellaTo-${tail.replace(Regex("[^A-Za-z0-9-]"), "")}-Logbook-$stamp.pdf"
    }

    /**
     * Font widths are in 1/1000 em. A width of 500 units at size 10 is 5pt.
     */
    private fun widthOf(font: PDType1Font, size: Float, s: String): Float =
        font.getStringWidth(s) / 1000f * size

    /**
     * Standalone, letterhead single-entry PDF.
     *
     * [attachments] carries the count of supporting documents on file and is
     * printed only as "N supporting documents on file".
     *
     * Layout, top to bottom:
     *  1. logo — top-right band via [HFPdfExport.drawLogoTopRight]
     *  2. shop name (or "Hangar Flow")
     *  3. "<tail> — Logbook Entry" heading, aircraft fact line underneath
     *  4. section header (e.g. "MAINTENANCE LOG") + [entryLines]
     *  5. separate labeled signature blocks: work performed by / approved for
     *     return to service / owner acknowledgement, each via [HFPdfExport.drawSignatureBlock]
     */
    fun buildEntry(
        entry: HFLogbookEntry,
        aircraft: Aircraft,
        shopName: String?,
        logoBytes: ByteArray?,
        attachments: Int,
        outFile: File,
    ): File {
        PDDocument().use { pdf ->
            var cs: PDPageContentStream? = null
            var y = 0f
            var breakPage: () -> Unit = {}
            fun draw(l: Line) {
                y += l.gap
                val font = if (l.bold) bold else regular
                for (s in wrap(l.text, l.size, l.bold)) {
                    if (y + lineHeight(l.size) > PAGE_H - 40f) breakPage()
                    cs!!.beginText(); cs!!.setFont(font, l.size)
                    cs!!.setNonStrokingColor(l.gray, l.gray, l.gray)
                    cs!!.newLineAtOffset(MARGIN, PAGE_H - y - l.size); cs!!.showText(s); cs!!.endText()
                    y += lineHeight(l.size)
                }
            }
            fun newPage() {
                cs?.close()
                val page = PDPage(PDRectangle.LETTER)
                pdf.addPage(page)
                cs = PDPageContentStream(pdf, page)
                y = MARGIN
                val logoW = HFPdfExport.drawLogoTopRight(pdf, cs, logoBytes, MARGIN + WIDTH, PAGE_H - 40f, WIDTH, 44f)
                draw(Line(shopName?.takeIf { it.isNotBlank() } ?: "Hangar Flow", 13f, bold = true, gray = 0.10f))
                draw(Line("${aircraft.tail} — Logbook Entry", 17f, bold = true, gap = 2f))
                val facts = listOfNotNull(
                    aircraft.makeModel?.takeIf { it.isNotBlank() },
                    aircraft.serial?.takeIf { it.isNotBlank() }?.let { "S/N $it" },
                    aircraft.displayName?.takeIf { it.isNotBlank() && it != aircraft.tail },
                )
                if (facts.isNotEmpty()) draw(Line(facts.joinToString("   ·   "), 10f, gray = 0.35f, gap = 1f))
                // Keep the rule below the logo when one was drawn.
                if (logoW > 0f) y = maxOf(y, 90f)
                y += 8f
                cs.setStrokingColor(0.6f, 0.6f, 0.6f); cs.setLineWidth(0.6f)
                cs.moveTo(MARGIN, PAGE_H - y); cs.lineTo(MARGIN + WIDTH, PAGE_H - y); cs.stroke()
                y += 12f
            }
            newPage()
            // From here on, a wrapped line that runs past the bottom continues on a new page.
            breakPage = { newPage() }
            draw(sectionHeader(entry.logSection)); y += 6f
            for (l in entryLines(entry, attachments)) {
                if (y + l.gap + lineHeight(l.size) > PAGE_H - 40f) newPage()
                draw(l)
            }
            y += 18f
            // The keys in values must match the row labels to fill those fields.
            val blocks = listOf(
                Triple(
                    "Work performed by",
                    listOf(listOf("Name" to 0.6f, "Certificate #" to 0.4f), listOf("Signature" to 0.7f, "Date" to 0.3f)),
                    mapOf("Name" to (entry.performedByName ?: "")),
                ),
                Triple(
                    "Approved for return to service (A&P / IA)",
                    listOf(
                        listOf("Name" to 0.55f, "Certificate type & #" to 0.45f),
                        listOf("Signature" to 0.7f, "Date" to 0.3f),
                    ),
                    if (entry.isSigned) mapOf(
                        "Name" to (entry.signedByName ?: ""),
                        "Certificate type & #" to listOfNotNull(entry.signerCertType?.takeIf { it.isNotBlank() }, entry.signerCertNumber?.takeIf { it.isNotBlank() }).joinToString(" "),
                    ) else emptyMap(),
                ),
                Triple(
                    "Owner / operator acknowledgement",
                    listOf(listOf("Name" to 0.5f, "Signature" to 0.32f, "Date" to 0.18f)),
                    emptyMap(),
                ),
            )
            // Each signature block starts a new page rather than being split.
            for ((title, rows, values) in blocks) {
                // Rough height: a 20pt caption plus 36pt per row. Two rows come to 92pt, and the
                // block moves to a new page if it would cross the bottom margin.
                val approxHeight = 20f + rows.size * 36f
                if (y + approxHeight > PAGE_H - 40f) newPage()
                val endY = HFPdfExport.drawSignatureBlock(
                    cs!!, regular, bold, MARGIN, WIDTH, PAGE_H - y - 10f,
                    caption = title, rows = rows, values = values,
                )
                // drawSignatureBlock takes and returns PDF coordinates, which start at the bottom.
                // This converts endY back to a top-down y and adds 12pt of space.
                y = PAGE_H - endY + 12f
            }
            cs?.close()
            pdf.save(outFile)
        }
        return outFile
    }

    /** Suggested save-as filename: `TellaTo-N12345-LogEntry-2026-06-04.pdf`. */
    fun entryFileName(tail: String, entryDate: String): String {
        // This keeps the date part of a timestamp; the text is not checked.
        val cleanDate = entryDate.take(10)
        return "TellaTo-${tail.replace(Regex("[^A-Za-z0-9-]"), "")}-LogEntry-$cleanDate.pdf"
    }
}
