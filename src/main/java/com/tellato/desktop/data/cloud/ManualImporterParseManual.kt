package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.cloud.ManualImporter.OutlineEntry
import com.tellato.desktop.i18n.t
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Best-effort PDF manual importer. Extracts the text of every page, reads the PDF
 * bookmark outline if present, and turns the result into manual sections.
 *
 * Image-only pages (where PDFBox's text extractor returns next to nothing) are
 * OCR'd by Tesseract when it's installed (see [TesseractOCR]).
 *
 * If Tesseract isn't installed, scanned pages still get a warning so the user
 * understands why coverage is incomplete.
 */

suspend fun CoroutineScope.parseManualSections(file: File, onProgress: (ImportProgress) -> Unit): List<ParsedManualSection> {
    onProgress(ImportProgress("parsing", 0, 1, t("Opening PDF…")))
    val doc = Loader.loadPDF(file)
    val pageTexts: List<String>
    val outline: List<OutlineEntry>
    doc.use { d ->
        val pageCount = d.numberOfPages
        val stripper = PDFTextStripper()
        // First pass: try PDFBox's embedded-text extractor. For text-based PDFs
        // this is fast and accurate; for scanned PDFs most pages come back empty.
        val rawTexts = MutableList(pageCount) { "" }
        for (p in 1..pageCount) {
            // Progress is reported on page 1 and every 50th page; a 120-page file reports at 1, 50
            // and 100.
            if (p % 50 == 0 || p == 1) onProgress(ImportProgress("parsing", p, pageCount, t("Extracting text — page %1\$s of %2\$s", p, pageCount)))
            // Setting start and end to the same 1-based page makes getText return just that page,
            // stored at index p - 1.
            stripper.startPage = p
            stripper.endPage = p
            // A page that fails to extract is stored as "" rather than aborting the import, so it
            // is picked up by the OCR pass below.
            val text = runCatching { stripper.getText(d) }.getOrDefault("")
            rawTexts[p - 1] = text
        }

        // Second pass: for pages whose embedded text strip came back effectively
        // empty (< 30 chars of real text), OCR them with Tesseract. Only runs if
        // tesseract is installed — warns about the scanned pages otherwise.
        val emptyIdxs = rawTexts.mapIndexedNotNull { idx, t -> if (t.trim().length < 30) idx else null }
        if (emptyIdxs.isNotEmpty()) {
            if (TesseractOCR.isAvailable) {
                onProgress(ImportProgress("parsing", 0, emptyIdxs.size,
                    if (emptyIdxs.size == 1) t("Running OCR on 1 image-based page…")
                    else t("Running OCR on %s image-based pages…", emptyIdxs.size)))
                // pageIdx is the 0-based page index; stepIdx only drives the progress count.
                emptyIdxs.forEachIndexed { stepIdx, pageIdx ->
                    val ocr = runCatching { TesseractOCR.ocrPage(d, pageIdx) }.getOrDefault("")
                    // Failed or blank OCR keeps the original short strip text, so rawTexts never
                    // loses what was already extracted.
                    if (ocr.trim().isNotEmpty()) rawTexts[pageIdx] = ocr
                    onProgress(ImportProgress("parsing", stepIdx + 1, emptyIdxs.size,
                        t("OCR page %1\$s of %2\$s", stepIdx + 1, emptyIdxs.size)))
                }
            } else {
                onProgress(ImportProgress("parsing", 0, 1,
                    if (emptyIdxs.size == 1) t("1 page appears scanned — install Tesseract to OCR it.")
                    else t("%s pages appear scanned — install Tesseract to OCR them.", emptyIdxs.size)))
            }
        }
        pageTexts = rawTexts
        // The outline must be read before use closes the document; a failure leaves an empty
        // outline.
        outline = runCatching { ManualImporter.readOutline(d) }.getOrDefault(emptyList())
    }
    val totalChars = pageTexts.sumOf { it.length }
    // Untrimmed lengths are summed, so whitespace counts toward the 50-char minimum.
    if (totalChars < 50) {
        onProgress(ImportProgress("indexing", 1, 1, t("No text found in this PDF.")))
        return emptyList()
    }
    onProgress(ImportProgress("indexing", 0, 1, t("Indexing sections…")))

    // Auto-detect the work-card format FIRST. If the WorkCardParser finds
    // inspection items, each item becomes its own section and the generic
    // parsers below are skipped.
    val workCard = WorkCardParser.parse(pageTexts)
    if (workCard.items.isNotEmpty()) {
        val detail = if (workCard.tailNumber != null)
            t("Detected %1\$s work card for %2\$s — tagged %3\$s inspection items", workCard.format, workCard.tailNumber, workCard.items.size)
        else t("Detected %1\$s work card — tagged %2\$s inspection items", workCard.format, workCard.items.size)
        onProgress(ImportProgress("indexing", 1, 1, detail))
        // Each work-card item spans one page, and its title is capped at 180 chars while the body
        // keeps the full description.
        return workCard.items.map { item ->
            ParsedManualSection(
                referenceCode = item.ataCode,
                title = item.description.take(180),
                bodyText = item.description,
                pageStart = item.pageStart,
                pageEnd = item.pageStart,
                inspectionKind = item.inspectionKind,
            )
        }
    }

    val fullText = pageTexts.joinToString("\n")
    val structured = ManualImporter.structuredSections(fullText, pageTexts, outline)

    // Feed [IpcRowExtractor] the per-page strings, then attach the parsed rows
    // to each fallback section by `pageStart`.
    val ipcRows = IpcRowExtractor.extract(pageTexts)
    val ipcRowsByPage = ipcRows.groupBy { it.pageNumber }
    val fallback = ManualImporter.fallbackPageParser(pageTexts).map { sec ->
        val rows = sec.pageStart?.let { ipcRowsByPage[it] }.orEmpty()
            .takeIf { it.isNotEmpty() }
        // Rows attach only when the section has a pageStart and that page produced rows.
        if (rows != null) sec.copy(ipcRows = rows) else sec
    }
    // Structured sections come first; the per-page fallback entries are always appended.
    return (if (structured.isNotEmpty()) structured + fallback else fallback).also { sections ->
        onProgress(ImportProgress("indexing", 1, 1, t("Found %s sections", sections.size)))
    }
}
