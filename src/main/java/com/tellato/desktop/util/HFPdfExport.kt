package com.tellato.desktop.util

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO

/**
 * Writes a checklist-looking PDF of a list of rows to a file: a header, a numbered
 * list with status labels, and signature blocks.
 */
object HFPdfExport {

    /**
     * One row in the exported list. [detail] is an optional second line.
     * [statusLabel] is shown in the right column of the plain sheet, and
     * [ownerDecisionLabel] in the right column of the approval sheet -- pass null
     * to omit.
     */
    data class Row(
        val title: String,
        val detail: String? = null,
        val statusLabel: String? = null,
        val ownerDecisionLabel: String? = null,
    )

    fun writePdf(
        destinationFile: File,
        businessName: String?,
        documentLabel: String,
        planeTailNumber: String,
        planeDisplayName: String?,
        rows: List<Row>,
        logoBytes: ByteArray? = null,
        approvalUrl: String? = null,
        approvalExpiryLabel: String? = null
    ) {
        // When a URL is supplied, draw a scannable QR code and the link between the
        // checklist and the signature blocks. Null prints the plain sheet.
        val approval = approvalUrl?.takeIf { it.isNotBlank() }
        val doc = PDDocument()
        try {
            val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            val italic = PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE)

            var page = PDPage(PDRectangle.LETTER)
            doc.addPage(page)
            val pageWidth = page.mediaBox.width
            val pageHeight = page.mediaBox.height
            val margin = 50f
            // Letter is 612 x 792pt, so this is 512pt.
            val usableWidth = pageWidth - margin - margin

            var stream = PDPageContentStream(doc, page)
            var y = pageHeight - 60f

            fun newPageIfNeeded(needed: Float) {
                // Rows are checked only before they start, so a long wrapped row can still run
                // past the 60pt bottom margin. The old stream is closed before the new page's
                // stream replaces it, and every later draw goes to the new one.
                if (y < 60f + needed) {
                    stream.close()
                    page = PDPage(PDRectangle.LETTER)
                    doc.addPage(page)
                    stream = PDPageContentStream(doc, page)
                    y = pageHeight - 60f
                }
            }

            // Header
            val businessDisplayName = sanitize(businessName?.trim()?.takeIf { it.isNotBlank() } ?: "Hangar Flow")
            // Logo in the top-right corner, anchored to the top of the header.
            val logoDrawnWidth = drawLogoTopRight(doc, stream, logoBytes, pageWidth - margin, y + 8f, usableWidth)
            // Reserve width on the right only when a logo was actually drawn.
            val nameMaxWidth = usableWidth - (if (logoDrawnWidth > 0f) logoDrawnWidth + 12f else 0f)
            val headerSize = 28f
            // Shrink the name until it fits the available width, but not below 12pt.
            var fittedSize = headerSize
            // Width in points is glyph units / 1000 x size. A name 9000 units wide is 252pt at
            // 28pt. Below 12pt the loop stops even if the name still doesn't fit.
            while (fittedSize > 12f) {
                val tryWidth = bold.getStringWidth(businessDisplayName) / 1000f * fittedSize
                if (tryWidth <= nameMaxWidth) break
                fittedSize -= 1f
            }
            stream.beginText()
            stream.setFont(bold, fittedSize)
            stream.newLineAtOffset(margin, y)
            stream.showText(businessDisplayName)
            stream.endText()
            // The 2pt is the gap between the name and the subtitle below it.
            y -= fittedSize + 2f

            // Metadata right under the business name -- small subtitle
            val timestamp = LocalDate.now()
                .format(HFDateFormat.US_DATE)
            val metaParts = sanitize(buildString {
                append(planeTailNumber.uppercase())
                // The comparison is against the tail number as passed, not the uppercased one. A
                // display name differing only in case is still printed.
                if (!planeDisplayName.isNullOrBlank() && planeDisplayName != planeTailNumber) {
                    append("  -  "); append(planeDisplayName)
                }
                append("  -  "); append(documentLabel)
                append("  -  "); append(timestamp)
            })
            val metaHeaderSize = 11f
            // Same shrink as the business-name header above, so a long subtitle
            // stays within the available width.
            var metaFittedSize = metaHeaderSize
            // Steps are 0.5pt with a 7pt floor, since this line starts far smaller than the name.
            while (metaFittedSize > 7f) {
                val tryWidth = regular.getStringWidth(metaParts) / 1000f * metaFittedSize
                if (tryWidth <= nameMaxWidth) break
                metaFittedSize -= 0.5f
            }
            stream.beginText()
            stream.setFont(regular, metaFittedSize)
            stream.newLineAtOffset(margin, y)
            stream.showText(metaParts)
            stream.endText()
            y -= 14f

            // 60 + 8 - 40 - 6 from the page top is the bottom of a 40pt logo drawn from y + 8,
            // less a 6pt gap. On Letter that is 792 - 98 = 694. The full 40pt is reserved even
            // when the logo was drawn shorter.
            if (logoDrawnWidth > 0f) {
                // Advance y to leave room for the logo block, without ever moving it up.
                y = minOf(y, pageHeight - 60f + 8f - 40f - 6f)
            }

            // Divider under header
            stream.setStrokingColor(0.6f, 0.6f, 0.6f)
            stream.setLineWidth(0.6f)
            stream.moveTo(margin, y)
            stream.lineTo(pageWidth - margin, y)
            stream.stroke()
            y -= 18f

            // Rows. In the approval variant the right side carries an Approve and a
            // Decline box per undecided row, or the owner's decision; in the plain
            // sheet it shows the status label.
            val rowFontSize = 11f
            val detailFontSize = 9.5f
            val rowSpacing = 10f
            // Leave clearance on the approval sheet so box/label text can't collide
            // with a long title that wraps onto a second line.
            val statusReservedWidth = if (approval != null) 126f else 80f
            rows.forEachIndexed { index, row ->
                newPageIfNeeded(50f)
                // Number column
                val numberText = "${index + 1}."
                stream.beginText()
                stream.setFont(bold, rowFontSize)
                stream.newLineAtOffset(margin, y)
                stream.showText(numberText)
                stream.endText()

                // Title (wrapped if needed)
                val titleX = margin + 26f
                // On Letter this gives 512 - 26 - 126 = 360pt on the approval sheet and 406pt on
                // the plain one.
                val titleWidth = usableWidth - 26f - statusReservedWidth
                val titleLines = wrap(row.title, bold, rowFontSize, titleWidth)
                var lineY = y
                titleLines.forEach { line ->
                    stream.beginText()
                    stream.setFont(bold, rowFontSize)
                    stream.newLineAtOffset(titleX, lineY)
                    stream.showText(line)
                    stream.endText()
                    lineY -= rowFontSize + 1f
                }

                // A row the owner has already decided keeps its decision label
                // instead of getting boxes.
                if (approval != null && row.ownerDecisionLabel == null) {
                    // Approve / Decline checkboxes with fixed labels above them.
                    val boxSize = 10f
                    val labelSize = 7.5f
                    val declineBoxRight = pageWidth - margin
                    val declineBoxLeft = declineBoxRight - boxSize
                    val declineLabelW = regular.getStringWidth("DECLINE") / 1000f * labelSize
                    val declineLabelX = declineBoxLeft + (boxSize - declineLabelW) / 2f
                    // The 54pt gap plus two 10pt boxes uses 74pt at the right edge. The labels are
                    // centred over the boxes and overhang them on both sides, which fits inside
                    // the 126pt reserved above.
                    val approveBoxRight = declineBoxLeft - 54f
                    val approveBoxLeft = approveBoxRight - boxSize
                    val approveLabelW = regular.getStringWidth("APPROVE") / 1000f * labelSize
                    val approveLabelX = approveBoxLeft + (boxSize - approveLabelW) / 2f
                    stream.setStrokingColor(0.25f, 0.25f, 0.25f)
                    stream.setLineWidth(0.8f)
                    stream.addRect(approveBoxLeft, y - 1f, boxSize, boxSize)
                    stream.addRect(declineBoxLeft, y - 1f, boxSize, boxSize)
                    stream.stroke()
                    stream.beginText()
                    stream.setFont(regular, labelSize)
                    stream.newLineAtOffset(approveLabelX, y + boxSize + 2f)
                    stream.showText("APPROVE")
                    stream.endText()
                    stream.beginText()
                    stream.setFont(regular, labelSize)
                    stream.newLineAtOffset(declineLabelX, y + boxSize + 2f)
                    stream.showText("DECLINE")
                    stream.endText()
                }

                // Right-aligned status
                val rightText = if (approval != null) row.ownerDecisionLabel else row.statusLabel
                rightText?.takeIf { it.isNotBlank() }?.let { stat ->
                    val safeStat = sanitize(stat)
                    val statWidth = italic.getStringWidth(safeStat) / 1000f * detailFontSize
                    stream.beginText()
                    stream.setFont(italic, detailFontSize)
                    stream.newLineAtOffset(pageWidth - margin - statWidth, y)
                    stream.showText(safeStat)
                    stream.endText()
                }

                // Detail line (if any)
                row.detail?.takeIf { it.isNotBlank() }?.let { detail ->
                    val detailLines = wrap(detail, italic, detailFontSize, titleWidth)
                    detailLines.forEach { line ->
                        stream.beginText()
                        stream.setFont(italic, detailFontSize)
                        stream.newLineAtOffset(titleX, lineY)
                        stream.showText(line)
                        stream.endText()
                        lineY -= detailFontSize + 1f
                    }
                }

                // Decline-reason line -- only for a row the owner hasn't decided yet.
                // Lines up under the item text.
                if (approval != null && row.ownerDecisionLabel == null) {
                    val reasonLabelSize = 8f
                    val label = "If declined, why:"
                    stream.beginText()
                    stream.setFont(italic, reasonLabelSize)
                    stream.newLineAtOffset(titleX, lineY)
                    stream.showText(label)
                    stream.endText()
                    val labelWidth = italic.getStringWidth(label) / 1000f * reasonLabelSize
                    val ruleStartX = titleX + labelWidth + 6f
                    stream.setStrokingColor(0.75f, 0.75f, 0.75f)
                    stream.setLineWidth(0.5f)
                    stream.moveTo(ruleStartX, lineY - 1f)
                    stream.lineTo(pageWidth - margin, lineY - 1f)
                    stream.stroke()
                    lineY -= 12f
                }

                // lineY has already passed the title, detail and reason lines, so the row height
                // follows whatever was actually drawn.
                y = lineY - rowSpacing
            }

            // --- Scan-to-approve block (approval variant only) ---------
            // Sits above the signature blocks.
            if (approval != null) {
                newPageIfNeeded(160f)
                y -= 14f
                stream.setStrokingColor(0.6f, 0.6f, 0.6f)
                stream.setLineWidth(0.6f)
                stream.moveTo(margin, y)
                stream.lineTo(pageWidth - margin, y)
                stream.stroke()
                y -= 18f

                val qrSize = 92f
                // A QR encoding or image failure skips only the picture. The text and link are
                // still printed, so the sheet stays usable.
                runCatching {
                    val qrImage = PDImageXObject.createFromByteArray(doc, qrPng(approval, 480), "qr")
                    stream.drawImage(qrImage, margin, y - qrSize, qrSize, qrSize)
                }

                val textX = margin + qrSize + 16f
                var ty = y - 6f
                stream.beginText(); stream.setFont(bold, 12f)
                stream.newLineAtOffset(textX, ty); stream.showText("APPROVE ONLINE INSTEAD"); stream.endText()
                ty -= 15f
                wrap("Scan this code, or open the link below, to approve or decline each item. " +
                    "Your answer reaches the shop straight away -- no need to send this sheet back.",
                    regular, 9.5f, usableWidth - qrSize - 16f
                ).forEach { line ->
                    stream.beginText(); stream.setFont(regular, 9.5f)
                    stream.newLineAtOffset(textX, ty); stream.showText(line); stream.endText()
                    ty -= 11f
                }
                ty -= 3f
                // Sized to the same column as the paragraph above, so the link never runs past the
                // right margin.
                wrapHard(approval, regular, 7.5f, usableWidth - qrSize - 16f).forEach { line ->
                    stream.beginText(); stream.setFont(regular, 7.5f)
                    stream.newLineAtOffset(textX, ty); stream.showText(line); stream.endText()
                    ty -= 9f
                }
                approvalExpiryLabel?.takeIf { it.isNotBlank() }?.let { expiry ->
                    ty -= 3f
                    stream.beginText(); stream.setFont(italic, 8.5f)
                    stream.newLineAtOffset(textX, ty); stream.showText(sanitize(expiry)); stream.endText()
                    ty -= 10f
                }
                // Continues below whichever ends lower, the QR square or the text column. This
                // holds even when the QR failed to draw and left its space blank.
                y = minOf(y - qrSize, ty) - 10f
                stream.beginText(); stream.setFont(italic, 8.5f)
                stream.newLineAtOffset(margin, y)
                stream.showText("No prices are shown here. A quote or invoice follows separately.")
                stream.endText()
                y -= 6f
            }

            // --- Signature blocks ---
            newPageIfNeeded(160f)
            y -= 16f
            y = drawSignatureBlock(stream, regular, bold, margin, usableWidth, y,
                "Owner / operator authorization",
                listOf(listOf("Name (print)" to 0.5f, "Signature" to 0.32f, "Date" to 0.18f)))
            y -= 10f
            y = drawSignatureBlock(stream, regular, bold, margin, usableWidth, y,
                "Inspected by (A&P / IA)",
                listOf(listOf("Name (print)" to 0.6f, "Certificate #" to 0.4f),
                       listOf("Signature" to 0.7f, "Date" to 0.3f)))

            // The content stream must be closed before saving or the last page's drawing is lost.
            // On any earlier exception no file is written and finally still closes the document.
            stream.close()
            doc.save(destinationFile)
        } finally {
            doc.close()
        }
    }

    private fun wrap(text: String, font: PDType1Font, size: Float, width: Float): List<String> {
        // Whitespace runs collapse to single spaces. Blank text gives an empty list, so a blank
        // title draws nothing and the row's lineY stays at y. A single word wider than [width]
        // stays whole on its own line.
        val words = text.split(Regex("\\s+")).map { sanitize(it) }.filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        val lines = mutableListOf<String>()
        var current = StringBuilder(words.first())
        for (word in words.drop(1)) {
            val candidate = "$current $word"
            val w = font.getStringWidth(candidate) / 1000f * size
            if (w > width) {
                lines.add(current.toString())
                current = StringBuilder(word)
            } else {
                current = StringBuilder(candidate)
            }
        }
        lines.add(current.toString())
        return lines
    }

    // Character-by-character breaker for strings that contain no spaces -- the
    // approval URL would otherwise be treated as one unbreakable word by wrap()
    // and overflow the page width.
    private fun wrapHard(text: String, font: PDType1Font, size: Float, width: Float): List<String> {
        val safe = sanitize(text)
        val lines = mutableListOf<String>()
        var current = StringBuilder()
        for (ch in safe) {
            val candidate = "$current$ch"
            // The isNotEmpty test puts at least one character on each line, even when one glyph is
            // wider than [width]. Without it the loop would emit empty lines.
            if (font.getStringWidth(candidate) / 1000f * size > width && current.isNotEmpty()) {
                lines.add(current.toString())
                current = StringBuilder(ch.toString())
            } else {
                current.append(ch)
            }
        }
        if (current.isNotEmpty()) lines.add(current.toString())
        return lines
    }

    /**
     * Replace common Unicode glyphs with ASCII equivalents. Anything else outside
     * 0x20..0x7E and 0xA1..0xFF gets replaced with '?'.
     */
    internal fun sanitize(text: String): String {
        // Every glyph is mapped before the range test because several mapped characters (degree,
        // plus-minus, times, micro, middle dot, the fractions, no-break space) fall in 0xA0..0xFF
        // and would otherwise pass through unchanged. The Standard 14 fonts used here can only
        // encode single-byte text, so tabs, newlines, other control characters and characters
        // above 0xFF all become '?'. A surrogate pair becomes two '?'.
        val map = mapOf(
            '‘' to "'", '’' to "'",
            '“' to "\"", '”' to "\"",
            '–' to "-", '—' to "-",
            '·' to "-",
            '…' to "...",
            '°' to " deg",
            '±' to "+/-",
            '×' to "x",
            'μ' to "u",
            'µ' to "u",
            'Ω' to "ohm",
            '÷' to "/",
            '½' to "1/2",
            '¼' to "1/4",
            '¾' to "3/4",
            '\u00A0' to " "
        )
        val sb = StringBuilder(text.length)
        for (ch in text) {
            val replacement = map[ch]
            if (replacement != null) {
                sb.append(replacement)
            } else if (ch.code in 0x20..0x7E || ch.code in 0xA1..0xFF) {
                sb.append(ch)
            } else {
                sb.append('?')
            }
        }
        return sb.toString()
    }

    /**
     * Draws the logo image only; its caller places the business name and metadata
     * line. Returns the drawn logo's width (0f if [logoBytes] is null/empty or
     * unrenderable) so the caller can reserve room for it. The logo is [height]
     * tall, or shorter when its width is capped at 35% of [usableWidth].
     */
    fun drawLogoTopRight(
        doc: PDDocument,
        content: PDPageContentStream,
        logoBytes: ByteArray?,
        rightX: Float,
        topY: Float,
        usableWidth: Float,
        height: Float = 40f
    ): Float {
        if (logoBytes == null || logoBytes.isEmpty()) return 0f
        return runCatching {
            val logoImage = PDImageXObject.createFromByteArray(doc, logoBytes, "logo")
            val aspectRatio = logoImage.width.toFloat() / logoImage.height.toFloat()
            var logoW = height * aspectRatio
            var logoH = height
            val maxW = usableWidth * 0.35f
            if (logoW > maxW) {
                logoW = maxW
                // This reduces to maxW / aspectRatio. With usableWidth 512, maxW is 179.2. A 6:1
                // logo would be 240 wide, so it is drawn 179.2 x 29.87.
                logoH = height * (maxW / (height * aspectRatio))
            }
            content.drawImage(logoImage, rightX - logoW, topY - logoH, logoW, logoH)
            logoW
        }.getOrDefault(0f)
    }

    /**
     * Draws a titled signature block: [caption] in bold, then for each entry of
     * [rows] a line of labeled ink lines. A non-blank [values] entry for a label
     * is printed on its line. Returns the y below the block.
     */
    fun drawSignatureBlock(
        content: PDPageContentStream,
        regular: PDType1Font,
        bold: PDType1Font,
        x: Float,
        width: Float,
        startY: Float,
        caption: String,
        rows: List<List<Pair<String, Float>>>,   // label to width fraction
        values: Map<String, String> = emptyMap()
    ): Float {
        var y = startY
        content.setNonStrokingColor(0f, 0f, 0f)
        content.beginText()
        content.setFont(bold, 10f)
        content.newLineAtOffset(x, y)
        content.showText(sanitize(caption))
        content.endText()
        y -= 8f
        val gap = 14f
        rows.forEach { fields ->
            y -= 24f // ink line rises above its caption
            var cx = x
            // Width fractions in a row are taken from the width left after the gaps, so they
            // should total 1. Example: 512 wide with three fields gives 484; Name 242, Signature
            // 154.88, Date 87.12.
            val avail = width - gap * (fields.size - 1)
            fields.forEach { (label, weight) ->
                val w = avail * weight
                content.setStrokingColor(0.3f, 0.3f, 0.3f)
                content.setLineWidth(0.8f)
                content.moveTo(cx, y)
                content.lineTo(cx + w, y)
                content.stroke()
                val value = values[label]?.takeIf { it.isNotBlank() }
                if (value != null) {
                    // Shrink to fit the line so long names never spill past it.
                    var size = 10f
                    val safe = sanitize(value)
                    // Values shrink by 0.5pt down to a 6pt floor and keep a 4pt margin inside the
                    // line. At 6pt a value may still be longer than its line.
                    while (size > 6f && regular.getStringWidth(safe) / 1000f * size > w - 4f) size -= 0.5f
                    content.beginText()
                    content.setFont(regular, size)
                    content.newLineAtOffset(cx + 2f, y + 3f)
                    content.showText(safe)
                    content.endText()
                }
                content.beginText()
                content.setFont(regular, 8.5f)
                content.newLineAtOffset(cx, y - 10f)
                content.showText(sanitize(label))
                content.endText()
                cx += w + gap
            }
            y -= 12f
        }
        return y
    }

    /** A black-on-white QR code for [content] as PNG bytes. */
    internal fun qrPng(content: String, px: Int): ByteArray {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        // ZXing fits the modules into px x px with a one-module quiet zone. Drawing the 480px
        // image into 92pt keeps module edges sharp.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, px, px, hints)
        val image = BufferedImage(px, px, BufferedImage.TYPE_INT_RGB)
        // The matrix is indexed [x, y], matching setRGB's order.
        for (x in 0 until px) for (y in 0 until px) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
