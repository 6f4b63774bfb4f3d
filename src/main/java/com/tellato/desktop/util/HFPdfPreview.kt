/*
 * Writes a sample multi-row PDF through HFPdfExport.writePdf, then checks it by rendering the
 * first page to an image and reading a code from it with ZXing. The check prints the decoded text
 * or the failure instead of throwing.
 */
package com.tellato.desktop.util

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/** Dev helper: writes a sample Squawk Approval PDF and verifies its QR decodes.
 *  No args → /tmp/hftest/approval-preview.pdf; first arg → output path.
 *  System property hf.pdf.decode → only run QR-decode on that existing file. */
object HFPdfPreview {
    @JvmStatic
    fun main(args: Array<String>) {
        // The return inside let leaves main, so when the property is set no PDF is written.
        System.getProperty("hf.pdf.decode")?.let { decodeQR(File(it)); return }
        val out = File(args.getOrNull(0) ?: "/tmp/hftest/approval-preview.pdf")
        // Creates any missing directories first; a bare file name has no parent, so the safe call
        // skips this step.
        out.parentFile?.mkdirs()
        HFPdfExport.writePdf(
            out,
            "Harbor Ridge Aero LLC",
            "Squawk Approval",
            "N5760",
            "Piaggio Avanti",
            listOf(
                HFPdfExport.Row("Left main tyre worn to cord on the inboard shoulder", "Reported by Alex Doe", "Open"),
                HFPdfExport.Row("Storm window fogging", "Reported by Sam Roe", "Open"),
                HFPdfExport.Row("Nose gear strut seeping at the upper gland nut, needs reseal and servicing", "Reported by Jordan Poe", "Open"),
                HFPdfExport.Row("Fuel gauge erratic above 3/4 tank", null, "Open", "Owner approved"),
            ),
            null,
            "https://tellato-demo.example/functions/v1/squawk-approval?token=TOKEN_PLACEHOLDER",
            "Link expires in 30 days.",
        )
        println("wrote $out")
        decodeQR(out)
    }

    private fun decodeQR(file: File) {
        Loader.loadPDF(file).use { doc ->
            try {
                // Only page index 0 is rendered, at 220 DPI, so a code on a later page is never
                // seen.
                val img = PDFRenderer(doc).renderImageWithDPI(0, 220f)
                val bmp = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(img)))
                // TRY_HARDER trades speed for a more thorough search; decode throws when nothing
                // is found, which the catch below reports.
                val r = MultiFormatReader().decode(bmp, mapOf(DecodeHintType.TRY_HARDER to true))
                println("QR DECODED: ${r.text}")
            } catch (t: Throwable) {
                println("QR DECODE FAILED: $t")
            }
        }
    }
}
