package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Body of [WorkLogImporter]'s `parseDocument`: reads a PDF into work-log rows and due items,
 * reporting progress as it goes.
 */
internal class WorkLogParseDocument(
    private val onProgress: (ImportProgress) -> Unit,  // status reported back as each stage completes
    private val file: File,                            // the PDF to parse
) {
    suspend operator fun invoke(scope: CoroutineScope): ParsedImport {
        onProgress(ImportProgress("parsing", 0, 1, t("Opening PDF…")))

        // Extraction failures are absorbed here, so an unreadable file gives an empty page list
        // and an empty full text, and card detection below finds nothing.
        val perPage = runCatching { WorkLogImporter.extractPageTextsDigital(file) }.getOrDefault(emptyList())
        val fullText0 = runCatching { WorkLogImporter.extractTextDigital(file) }.getOrDefault("")

        // ── Ordered work-card detection (due list / work card) ──────────
        // Prefer the per-page texts; the joined full text is the fallback when only it
        // is recognised as a work card.
        val pageTexts: List<String> = when {
            perPage.isNotEmpty() && WorkCardParser.looksLikeWorkCard(perPage) != null -> perPage
            // Reached only when the per-page texts were not recognised. The joined text is then
            // wrapped as a single page.
            fullText0.isNotBlank() && WorkCardParser.looksLikeWorkCard(listOf(fullText0)) != null -> listOf(fullText0)
            else -> perPage
        }
        // When neither text was recognised, this repeats the per-page check on perPage. An empty
        // list skips detection and yields null.
        val cardFormat = if (pageTexts.isNotEmpty()) WorkCardParser.looksLikeWorkCard(pageTexts) else null
        println("[HFImport] ${file.name}: perPage=${perPage.size} pages, fullText=${fullText0.length} chars, detected=$cardFormat")

        // (detectedRefs, extractedRefs, emptyPackages) — cross-check state handed to the
        // summary below. Stays empty when no work card was detected.
        var cardRefState: Triple<Set<String>, Set<String>, Set<String>> =
            Triple(emptySet(), emptySet(), emptySet())

        // The whole WorkCardParser.Result, kept for its due items and unit times.
        var parsedResult: WorkCardParser.Result? = null

        val cardRows = if (cardFormat != null) {
            onProgress(
                ImportProgress("parsing", 0, 1,
                    if (cardFormat == "due_list") t("Due list detected — reading intervals and due dates…")
                    else t("Work card detected — extracting inspection packages…"))
            )
            val result = WorkCardParser.parse(pageTexts)
            parsedResult = result
            // Cross-check: which item codes does a bare scan of the text find, vs which came out?
            val detectedRefs = WorkCardParser.independentRefs(pageTexts)
            // Codes are trimmed and upper-cased before the set difference against detectedRefs in
            // the cross-check.
            val extractedRefs = result.items.map { it.ataCode.trim().uppercase() }.toSet()
            // Packages detected in the document that ended up with no items.
            val emptyPackages = result.detectedKinds -
                (result.items.mapNotNull { it.inspectionKind }.filter { it != WorkCardParser.STANDALONE }.toSet())
            cardRefState = Triple(detectedRefs, extractedRefs, emptyPackages)
            // One row per inspection package, not one per item.
            val (standalone, packaged) = result.items.partition { it.inspectionKind == WorkCardParser.STANDALONE }
            // Sorting by kind keeps the package rows in a stable order from run to run, whatever
            // order the items were parsed in.
            val packageRows = packaged.groupBy { it.inspectionKind }.entries.sortedBy { it.key }.map { (kind, items) ->
                ParsedWorkLogRow(
                    rowNumber = null, categoryCode = "05", priority = null,
                    title = "${WorkLogImporter.kindDisplayLabel(kind)} Inspection",
                    referenceCode = WorkLogImporter.inspectionRefCode(kind),
                    category = "inspection",
                    inspectionKind = kind,
                    checklistItems = items,
                )
            }
            val standaloneRows = standalone.map { item ->
                val chapter = TaskCodeClassifier.Code(item.codeKind, item.ataCode, null).ataChapter
                val discWord = when (item.codeKind) {
                    TaskCodeClassifier.Kind.AD -> "AD ${item.ataCode}"
                    TaskCodeClassifier.Kind.SB -> "SB ${item.ataCode}"
                    TaskCodeClassifier.Kind.ATA -> "ATA ${item.ataCode}"
                    TaskCodeClassifier.Kind.UNKNOWN -> item.ataCode
                }
                // Falls back to "general" both when the code has no chapter and when the chapter
                // is not in ataCategoryMap.
                val category = chapter?.let { WorkLogImporter.ataCategoryMap[it] } ?: "general"
                ParsedWorkLogRow(
                    rowNumber = null, categoryCode = chapter, priority = null,
                    title = item.description.take(200),
                    referenceCode = discWord, category = category,
                )
            }
            packageRows + standaloneRows
        } else emptyList()

        // Full digital text from file (for regular log extraction).
        var fullText = WorkLogImporter.extractTextDigital(file)
        // Fewer than 30 non-blank-edged characters is taken to mean a scanned PDF, so OCR replaces
        // the digital text.
        if (fullText.trim().length < 30) {
            onProgress(ImportProgress("parsing", 0, 1, t("Scanned PDF — running OCR…")))
            fullText = WorkLogImporter.extractTextOCR(file, onProgress)
        }
        // This return also drops any card rows built above, so a card detected from text shorter
        // than 10 characters after OCR imports nothing.
        if (fullText.trim().length < 10) {
            // Neither extraction route produced usable text: report it and return an empty import.
            onProgress(ImportProgress("parsing", 1, 1, t("No text could be extracted from this PDF")))
            return ParsedImport(kind = ParsedImport.Kind.WORK_LOGS, rows = emptyList())
        }

        onProgress(ImportProgress("parsing", 0, 1, t("Reading rows…")))

        // Parse full text into rows where possible.
        val parsedAll = mutableListOf<ParsedWorkLogRow>()
        for (line in fullText.lines()) {
            WorkLogImporter.parseLine(line)?.let { parsedAll += it }
        }
        // Dedup regular rows by reference and title so the same log doesn't appear twice.
        val parsedDeduped = parsedAll.distinctBy { "${it.referenceCode}::${it.title}" }

        // Merge: card rows first, then regular logs the card rows don't already cover.
        // Dedup on the reference code together with the title key.
        val cardTitleKeys = cardRows.map { WorkLogImporter.titleKey(it.title) }.toSet()
        // For a due list with card rows, the line-parsed rows are dropped; otherwise only
        // those whose title the card rows don't already have are kept.
        val restRows = if (cardFormat == "due_list" && cardRows.isNotEmpty()) {
            // A due list's rows come entirely from the card parser. Line-parsed rows would
            // duplicate its items.
            emptyList()
        } else {
            parsedDeduped.filter { WorkLogImporter.titleKey(it.title) !in cardTitleKeys }
        }
        // distinctBy keeps the first occurrence, so on a reference and title-key clash the card
        // row wins over the line-parsed row.
        val parsed = (cardRows + restRows).distinctBy { "${it.referenceCode}::${WorkLogImporter.titleKey(it.title)}" }

        // Nothing parsed at all: fall back to the document's numbered items as free-text rows.
        val numbered = if (parsed.isEmpty()) {
            // Only runs when every other route produced no rows, so numbered items never mix with
            // card or line-parsed rows.
            WorkCardParser.parseNumberedItems(listOf(fullText))
        } else emptyList()
        val finalParsed = parsed + numbered.map { line ->
            val disc = WorkLogImporter.AD_IN_TEXT_RE.find(line)?.groupValues?.get(1)?.let { "AD $it" }
            ParsedWorkLogRow(
                rowNumber = null, categoryCode = null, priority = null,
                title = line.take(200), referenceCode = disc, category = "general",
            )
        }

        // Only rows with an inspectionKind count as packages. Every other row, including the
        // numbered fallback rows, counts as a work log.
        val pkgCount = finalParsed.count { it.inspectionKind != null }
        val logCount = finalParsed.size - pkgCount

        // ── Completeness cross-check, and what to tell the mechanic ─────
        val (detectedRefs, extractedRefs, emptyPackages) = cardRefState
        val missingRefs = (detectedRefs - extractedRefs).sorted()
        val reconcileNote = when {
            // An empty detectedRefs suppresses every note, including the empty-package warning,
            // even when emptyPackages is not empty.
            detectedRefs.isEmpty() -> ""    // not a card path (or nothing sensible to check against)
            emptyPackages.isNotEmpty() -> " · ⚠ " +
                emptyPackages.joinToString(", ") { WorkLogImporter.kindDisplayLabel(it) } +
                " detected but no items could be read from it — please review"
            // Warns when more than 10% are missing. With 40 detected codes, 5 missing warns but 4
            // does not. At most four sorted codes are listed.
            missingRefs.size > detectedRefs.size * 0.1 ->
                " · ⚠ cross-check: ${missingRefs.size} of ${detectedRefs.size} item codes did not come through " +
                "(${missingRefs.take(4).joinToString(", ")}" +
                (if (missingRefs.size > 4) ", …" else "") + ") — please review"
            else -> " · cross-check: all ${detectedRefs.size} item code${if (detectedRefs.size == 1) "" else "s"} came through ✓"
        }
        println("[HFImport reconcile] ${file.name}: extractedRefs=${extractedRefs.size}, detectedRefs=${detectedRefs.size}, " +
            "emptyPackages=$emptyPackages, missing=${missingRefs.take(10)}")

        // Compare what the parse kept against the task lines printed on the pages.
        val paginated = perPage.isNotEmpty() && pageTexts.size == perPage.size
        val coverage = DueListCoverage.analyse(
            pageTexts = pageTexts,
            rows = finalParsed,
            paginated = paginated,
        )
        println(
            "[HFImport coverage] ${file.name}: headerLines=${coverage.headerLines}, " +
                "shortBy=${coverage.shortBy}, starvedPages=${coverage.starvedPages.map { it.page }}, " +
                "missed=${coverage.missed.take(8).map { "${it.code}x${it.shortBy}" }}"
        )
        coverage.pages.forEach { p ->
            println("[HFImport coverage]   page ${p.page}: ${p.chars} chars, ${p.taskLines} task lines")
        }

        // A due list's parsed items that carry due data (interval / next-due).
        val cardDueItems: List<WorkCardParser.ParsedItem> =
            if (cardFormat == "due_list") {
                // parsedResult is set only on the card path. orEmpty covers the case where it is
                // null.
                parsedResult?.items.orEmpty().filter { it.due != null }
            } else emptyList()

        // A due list with due data reports due counts in place of package and log counts.
        val summary = (if (cardDueItems.isNotEmpty()) {
            buildString {
                append(t("Due items: %s", cardDueItems.size))
                append(" · ")
                append(t("with an interval: %s", cardDueItems.count { it.due?.hasInterval == true }))
                append(" · ")
                append(t("with a next-due: %s", cardDueItems.count { it.due?.hasNextDue == true }))
                append(" · ")
                append(t("overdue on the list: %s", cardDueItems.count { it.due?.overdue == true }))
            }
        } else buildString {
            if (pkgCount > 0) append(t("Inspection packages: %s", pkgCount))
            if (pkgCount > 0 && logCount > 0) append(" · ")
            if (logCount > 0) append(t("Work logs: %s", logCount))
            if (pkgCount == 0 && logCount == 0) append(t("Nothing to import was found in this file"))
            // A due list without due data: its numbered items came in as work logs.
            if (numbered.isNotEmpty() && cardFormat == "due_list") {
                append(" · ")
                append(t("This due list has no intervals or due dates, so its numbered items will be added as work logs"))
            }
        }) + reconcileNote + coverage.note()

        onProgress(ImportProgress("parsing", 1, 1, summary))

        // Only a due list with due data imports as DUE_LIST; everything else as work logs.
        val isDueList = cardDueItems.isNotEmpty()
        return ParsedImport(
            kind = if (isDueList) ParsedImport.Kind.DUE_LIST else ParsedImport.Kind.WORK_LOGS,
            rows = finalParsed,
            dueItems = cardDueItems,
            // Unit times read off the parsed work card; empty when there is none.
            unitTimes = parsedResult?.unitTimes ?: emptyMap(),
            summary = summary,
        )
    }
}
