/*
 * Builds a PDF label sheet and reads it back with PDFBox and ZXing, checking the page count and
 * that the first QR code decodes to its token.
 */
package com.tellato.desktop.ui.quickpic

import androidx.compose.runtime.mutableStateOf
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import kotlin.test.Test
import kotlin.test.assertEquals

class LabelSheetTest {
    @Test
    fun thirteenSmallLabelsMakeTwoPagesAndTheFirstQrReadsBackAsItsToken() {
        // With a 3 x 4 grid, thirteen labels leave one for a second page.
        val labels = (1..13).map { QpLabel("part:p$it", "AB-$it") }
        Loader.loadPDF(buildSheetOnIo(labels, mutableStateOf(HFLabelSize.Small))).use { doc ->
            assertEquals(2, doc.numberOfPages)
            // 150 dpi; the first cell of a Small sheet is the 3 x 4 grid's top left, inside half-inch margins.
            val page = PDFRenderer(doc).renderImageWithDPI(0, 150f)
            // At 150 dpi half an inch is 75 pixels, so the crop starts at the margin and covers
            // 375 pixels, two and a half inches square.
            val cell = page.getSubimage(75, 75, 375, 375)
            val read = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(cell))))
            assertEquals("part:p1", read.text)
        }
    }
}
