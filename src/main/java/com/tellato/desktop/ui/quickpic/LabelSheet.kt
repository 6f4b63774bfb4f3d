package com.tellato.desktop.ui.quickpic

import androidx.compose.runtime.MutableState
import com.tellato.desktop.util.HFPdfExport
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.awt.Desktop
import java.io.File

fun readLabelSize(size: MutableState<HFLabelSize>): HFLabelSize = size.value

fun setStatus(status: MutableState<String>, text: String) { status.value = text }

fun setGenerating(generating: MutableState<Boolean>, on: Boolean) { generating.value = on }

/**
 * Writes the labels as Letter pages of [size]'s cells, each a QR code of the label's token over its
 * name inside a light cut line, and opens the PDF in the default viewer as the exports do.
 */
internal fun buildAndOpenLabelSheet(labels: List<QpLabel>, size: HFLabelSize): File {
    val file = File(System.getProperty("java.io.tmpdir"), "hangar_flow_labels_${System.currentTimeMillis()}.pdf")
    PDDocument().use { doc ->
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val margin = 36f
        val cellW = (PDRectangle.LETTER.width - 2 * margin) / size.cols
        val cellH = (PDRectangle.LETTER.height - 2 * margin) / size.rows
        val fontSize = if (size == HFLabelSize.Tiny) 7f else 10f
        val qr = minOf(cellW, cellH - fontSize * 2) * 0.8f
        labels.chunked(size.perPage).forEach { page ->
            val pdPage = PDPage(PDRectangle.LETTER).also { doc.addPage(it) }
            PDPageContentStream(doc, pdPage).use { cs ->
                page.forEachIndexed { i, label ->
                    val x = margin + (i % size.cols) * cellW
                    val y = PDRectangle.LETTER.height - margin - (i / size.cols + 1) * cellH
                    cs.setStrokingColor(0.8f, 0.8f, 0.8f)
                    cs.addRect(x, y, cellW, cellH)
                    cs.stroke()
                    val image = PDImageXObject.createFromByteArray(doc, HFPdfExport.qrPng(label.token, 400), label.token)
                    val bottom = y + (cellH - qr - 2 * fontSize) / 2
                    cs.drawImage(image, x + (cellW - qr) / 2, bottom + 2 * fontSize, qr, qr)
                    var name = HFPdfExport.sanitize(label.name)
                    while (name.length > 1 && font.getStringWidth(name) / 1000 * fontSize > cellW - 8) name = name.dropLast(1)
                    cs.beginText()
                    cs.setFont(font, fontSize)
                    cs.newLineAtOffset(x + (cellW - font.getStringWidth(name) / 1000 * fontSize) / 2, bottom + fontSize / 2)
                    cs.showText(name)
                    cs.endText()
                }
            }
        }
        doc.save(file)
    }
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file) }
    return file
}
