/*
 * Renders one PDF page to a PNG in a new temp directory, runs the tesseract executable on it and
 * returns the text tesseract writes, deleting the directory afterwards. findTesseract searches
 * PATH before fixed install paths and runs again on every isAvailable read and every ocrPage call.
 * When no executable is found, ocrPage throws with missingInstallMessage as its text.
 */
package com.tellato.desktop.data.cloud

import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Desktop-side OCR fallback for scanned PDFs. Uses Tesseract via shell-out.
 * When Tesseract isn't installed, [ocrPage] fails with an install hint.
 */
object TesseractOCR {

    private fun isWindows(): Boolean =
        System.getProperty("os.name").lowercase().contains("win")

    /**
     * Returns the absolute path of the first executable match, or null when neither PATH nor the
     * fallbacks have one.
     */
    fun findTesseract(): String? {
        val exe = if (isWindows()) "tesseract.exe" else "tesseract"
        // Scan PATH first, then fall through to the standard install locations.
        System.getenv("PATH")?.split(File.pathSeparator)?.forEach { dir ->
            val candidate = File(dir, exe)
            if (candidate.canExecute()) return candidate.absolutePath
        }
        val fallbacks: List<String> = if (isWindows()) {
            // If LOCALAPPDATA is unset, the third fallback becomes a path that starts at the root,
            // beginning with "\Programs".
            val localAppData = System.getenv("LOCALAPPDATA") ?: ""
            listOf(
                "C:\\Program Files\\Tesseract-OCR\\tesseract.exe",
                "C:\\Program Files (x86)\\Tesseract-OCR\\tesseract.exe",
                "$localAppData\\Programs\\Tesseract-OCR\\tesseract.exe",
                "C:\\ProgramData\\chocolatey\\bin\\tesseract.exe",
            )
        } else {
            listOf("/opt/homebrew/bin/tesseract", "/usr/local/bin/tesseract", "/usr/bin/tesseract")
        }
        return fallbacks.firstOrNull { File(it).canExecute() }
    }

    /**
     * Nothing is cached, so each read scans the filesystem again.
     */
    val isAvailable: Boolean get() = findTesseract() != null

    fun missingInstallMessage(): String =
        if (isWindows()) {
            "Tesseract OCR isn't installed. Download the Windows installer from " +
                "https://github.com/UB-Mannheim/tesseract/wiki and re-run the import."
        } else {
            "Tesseract OCR isn't installed. Run `brew install tesseract` (macOS) or " +
                "`apt install tesseract-ocr` (Linux) and re-run the import."
        }

    /**
     * pageIndex is zero-based, but file names add one, so index 0 writes page_1.png.
     */
    fun ocrPage(doc: PDDocument, pageIndex: Int, dpi: Float = 250f): String {
        val tesseractPath = findTesseract()
            ?: error(missingInstallMessage())

        val renderer = PDFRenderer(doc)
        val tmpDir = File(System.getProperty("java.io.tmpdir"), "hf_ocr_${System.nanoTime()}")
        tmpDir.mkdirs()
        return try {
            val img = renderer.renderImageWithDPI(pageIndex, dpi)
            val png = File(tmpDir, "page_${pageIndex + 1}.png")
            javax.imageio.ImageIO.write(img, "png", png)
            val outBase = File(tmpDir, "page_${pageIndex + 1}_out")
            ProcessBuilder(tesseractPath, png.absolutePath, outBase.absolutePath)
                .redirectErrorStream(true)
                .start()
                .waitFor()
            val txt = File("${outBase.absolutePath}.txt")
            // A run that writes no text file gives an empty string, not an error.
            if (txt.exists()) txt.readText() else ""
        } finally {
            // The finally block removes the image and the text file even when rendering or the
            // process throws.
            tmpDir.deleteRecursively()
        }
    }
}
