package com.tellato.desktop.tools

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertTrue

/** tools/VerifyExport.kt: its scores and dates as it prints them, and the PDF it writes. */
class VerifyExportTest {
    @Test
    fun printsScoresAndDatesAndWritesAReadablePdf() {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        // Its main by class: ImportProfile.kt has a main() of the same package too.
        try { Class.forName("com.tellato.desktop.tools.VerifyExportKt").getMethod("main").invoke(null) } finally { System.setOut(console) }
        val printed = out.toString(Charsets.UTF_8)
        assertContains(printed, "[auto-link ✓]  'Magneto timing check' ↔ 'Magneto Timing'")
        assertContains(printed, "in='5/27/26' -> iso='2026-05-27' -> display='05/27/2026'")
        assertContains(printed, "in='garbage' -> iso='null'")
        assertTrue(printed.trimEnd().endsWith("All verifies done."))
        val text = Loader.loadPDF(File("/tmp/hf_verify_export.pdf")).use { PDFTextStripper().getText(it) }
        assertContains(text, "Demo Air Works, LLC")
        assertContains(text, "Replace nose gear strut seals")
    }
}
