/*
 * Turns a work-log PDF into rows and saves them as cloud work logs. Text comes from PDFBox, either
 * whole or per page, or from Tesseract OCR page by page. parseLine tries a fixed series of regex
 * parsers on each line and returns null for noise. parseDocument runs the full parse on the IO
 * dispatcher. saveWorkLogs then skips rows already imported from the same file on the same plane,
 * attaches manual sections by ATA key, counts similar open tech-entered logs, creates the logs,
 * stores checklist packages and emits an org event.
 */
package com.tellato.desktop.data.cloud

import com.tellato.core.model.accountId
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFTitleSimilarity
import com.tellato.desktop.util.hfSafeMessage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Parses work-log PDFs (digital text, OCR for scanned pages) into rows and saves them as work logs,
 * together with any inspection checklist packages.
 */
object WorkLogImporter {

    // ── parsers (narrow Veryon first, generic fallbacks) ──
    private val veryonFull = Regex("^\\s*(\\d{2})\\s+(\\d{2}/\\d{1,4})\\s+(.+?)(?:\\s+\\$[\\d,.]+)?\\s*$")
    /**
     * Matches a two-digit area and task code with nothing after it, such as "32 10/4". parseLine
     * uses it only after the two described forms fail.
     */
    private val veryonCode = Regex("^\\s*(\\d{2})\\s+(\\d{2}/\\d{1,4})\\s*$")
    /**
     * Matches a leading page-line index such as "3 - 12 ". parseLine keeps it without spaces
     * ("3-12") as the row's page reference and drops it from the text it parses.
     */
    private val veryonPageLineIndex = Regex("^\\s*(\\d{1,2}\\s*-\\s*\\d{1,3})\\s+")
    /**
     * The subtask here is either 4–5 digits or two to four alphanumeric groups joined by "/" or
     * "-", so it accepts codes that the strict form rejects. An optional trailing dollar amount is
     * left out of the description group.
     */
    private val veryonBroadAta = Regex("^\\s*(\\d{2})\\s+(\\d{4,5}|[A-Z0-9]+(?:[/\\-][A-Z0-9]+){1,3})\\s+(.+?)(?:\\s+\\$[\\d,.]+)?\\s*$")
    /**
     * Groups are: item number, category token, priority letter A–D, description, and a reference
     * such as "EN-03" (group 5). The whole line must match.
     */
    private val hfStrict = Regex("^\\s*(\\d{1,4})\\s+(AF|EN|PR|AV|LG|IN|DOC)\\s+([ABCD])\\s+(.+?)\\s+((AF|EN|PR|AV|LG|IN|DOC)-\\d{2})\\s*$")
    private val catToken = Regex("\\b(AF|EN|PR|AV|LG|IN|DOC)\\b")
    private val refToken = Regex("\\b(AF|EN|PR|AV|LG|IN|DOC)-\\d{2}\\b")

    /**
     * Category tokens map to category names. Tokens not in the map fall back to "general" where
     * this map is read.
     */
    private val hfCategoryMap = mapOf(
        "AF" to "airframe", "EN" to "engine", "PR" to "propeller",
        "AV" to "avionics", "LG" to "landingGear", "IN" to "interior", "DOC" to "documents",
    )
    /**
     * Keyed by the two-digit area string. parseLine uses "general" for any area missing here.
     */
    internal val ataCategoryMap = mapOf(
        "00" to "general", "04" to "airframe", "05" to "inspection", "06" to "airframe", "07" to "airframe", "08" to "airframe",
        "10" to "general", "11" to "airframe", "12" to "general", "20" to "general", "21" to "avionics", "22" to "avionics",
        "23" to "avionics", "24" to "avionics", "25" to "interior", "26" to "avionics", "27" to "airframe", "28" to "engine",
        "29" to "engine", "30" to "airframe", "31" to "avionics", "32" to "landingGear", "33" to "avionics", "34" to "avionics",
        "35" to "avionics", "36" to "avionics", "38" to "avionics", "45" to "general", "49" to "engine", "51" to "airframe",
        "52" to "airframe", "53" to "airframe", "54" to "airframe", "55" to "airframe", "56" to "airframe", "57" to "airframe",
        "61" to "propeller", "63" to "propeller", "71" to "engine", "72" to "engine", "73" to "engine", "74" to "engine",
        "75" to "engine", "76" to "engine", "77" to "engine", "78" to "engine", "79" to "engine", "80" to "engine",
    )

    /**
     * A line that any of these patterns matches is dropped. They run after whitespace is collapsed
     * and trimmed, so "^" anchors at the first visible character. Only the last pattern is
     * case-sensitive.
     */
    private val noisePatterns = listOf(
        Regex("^\\s*$"),
        Regex("^PRINTED ON", RegexOption.IGNORE_CASE),
        Regex("^Y~Z?\\s*VERYON", RegexOption.IGNORE_CASE),
        Regex("^PAGE\\s+\\d+", RegexOption.IGNORE_CASE),
        Regex("^OPERATOR\\s+WORK\\s+ORDER", RegexOption.IGNORE_CASE),
        Regex("^Make\\s*&\\s*Model", RegexOption.IGNORE_CASE),
        Regex("^Operator\\s+Contact", RegexOption.IGNORE_CASE),
        Regex("^Notes$", RegexOption.IGNORE_CASE),
        Regex("^Terms\\s+and\\s+Conditions", RegexOption.IGNORE_CASE),
        Regex("^ITEMS$", RegexOption.IGNORE_CASE),
        Regex("^#\\s+ATA", RegexOption.IGNORE_CASE),
        Regex("^Reference$", RegexOption.IGNORE_CASE),
        Regex("^United\\s+States", RegexOption.IGNORE_CASE),
        Regex("^Estimating\\s+resolution", RegexOption.IGNORE_CASE),
        Regex("^\\d{1,2}\\s+(?:A/F|ENG\\d|PROP\\d|APU)\\b"),
    )

    // Airworthiness directive numbers quoted in text, e.g. "AD 2021-05-12".
    internal val AD_IN_TEXT_RE = Regex("\\bAD\\s+((?:19|20)\\d{2}-\\d{2}-\\d{2})\\b")

    // ── extraction ──

    internal fun extractTextDigital(file: File): String {
        val doc = Loader.loadPDF(file)
        // use closes the document even when text extraction throws.
        return doc.use { PDFTextStripper().getText(it) }
    }

    /**
     * Returns one string per page, in page order. The single stripper is narrowed to a 1-based,
     * inclusive page range on each pass, and a zero-page PDF gives an empty list.
     */
    internal fun extractPageTextsDigital(file: File): List<String> {
        val doc = Loader.loadPDF(file)
        val stripper = PDFTextStripper()
        val pages = ArrayList<String>()
        try {
            for (i in 1..doc.numberOfPages) {
                stripper.startPage = i
                stripper.endPage = i
                pages.add(stripper.getText(doc))
            }
        } finally {
            // The document is closed in finally, so a failing page still releases the file.
            doc.close()
        }
        return pages
    }

    internal fun extractTextOCR(file: File, onProgress: (ImportProgress) -> Unit): String {
        // Fails with IllegalStateException before the PDF is opened when Tesseract is unavailable.
        if (!TesseractOCR.isAvailable) error(TesseractOCR.missingInstallMessage())
        val doc = Loader.loadPDF(file)
        val total = doc.numberOfPages
        val sb = StringBuilder()
        try {
            for (i in 0 until total) {
                // The loop index is 0-based and goes to ocrPage, while progress is reported
                // 1-based before each page is processed. Page texts are joined with newlines.
                onProgress(ImportProgress("parsing", i + 1, total, "OCR page ${i + 1} of $total"))
                sb.append(TesseractOCR.ocrPage(doc, i)).append("\n")
            }
        } finally {
            doc.close()
        }
        return sb.toString()
    }

    // ── parseLine ──

    internal fun parseLine(raw: String): ParsedWorkLogRow? {
        // Collapsing whitespace lets the regexes assume single spaces. Anything under 4 characters
        // after trimming is rejected.
        val line = raw.replace(Regex("\\s+"), " ").trim()
        if (line.length < 4) return null
        if (noisePatterns.any { it.containsMatchIn(line) }) return null

        val pageRef = veryonPageLineIndex.find(line)?.groupValues?.get(1)?.replace(" ", "")
        // Example: "3 - 12 32 10/4 Replace tire $40.00" gives pageRef "3-12" and workLine "32 10/4
        // Replace tire $40.00". The full parser then yields area "32", reference "ATA 32-10/4",
        // category "landingGear" and title "Replace tire".
        val workLine = if (pageRef != null) line.substring(veryonPageLineIndex.find(line)!!.range.last + 1).trim() else line

        // Order matters: each parser that returns ends the search. When return@let fires on a
        // description shorter than 3 characters, control falls through to the next parser. Dollar
        // amounts are removed and titles are cut to 200 characters.
        veryonFull.find(workLine)?.let { m ->
            val area = m.groupValues[1]; val task = m.groupValues[2]
            val desc = m.groupValues[3].trim().replace(Regex("\\$[\\d,.]+"), "").trim()
            if (desc.length < 3) return@let
            return ParsedWorkLogRow(null, area, null, desc.take(200), "ATA $area-$task",
                ataCategoryMap[area] ?: "general", true, pageRef)
        }
        veryonBroadAta.find(workLine)?.let { m ->
            val area = m.groupValues[1]; val subtask = m.groupValues[2]
            val desc = m.groupValues[3].trim().replace(Regex("\\$[\\d,.]+"), "").trim()
            if (desc.length < 3) return@let
            return ParsedWorkLogRow(null, area, null, desc.take(200), "ATA $area-$subtask",
                ataCategoryMap[area] ?: "general", true, pageRef)
        }
        // This form has no description, so a title is built from the codes and the seventh
        // argument is false.
        veryonCode.find(workLine)?.let { m ->
            val area = m.groupValues[1]; val task = m.groupValues[2]
            return ParsedWorkLogRow(null, area, null, "ATA $area — Item $task", "ATA $area-$task",
                ataCategoryMap[area] ?: "general", false, pageRef)
        }
        // This form passes no page reference. Its item group is all digits, so the item number
        // always parses.
        hfStrict.find(workLine)?.let { m ->
            val item = m.groupValues[1].toIntOrNull(); val cat = m.groupValues[2]
            return ParsedWorkLogRow(item, cat, m.groupValues[3], m.groupValues[4].trim().take(200),
                m.groupValues[5], hfCategoryMap[m.groupValues[2]] ?: "general", true)
        }
        // Loose fallback: the whole line becomes the title, the first reference token becomes the
        // code, and the first category token becomes cat. When cat is null the category is
        // "general".
        if (catToken.containsMatchIn(workLine) || refToken.containsMatchIn(workLine)) {
            val code = refToken.find(workLine)?.value; val cat = catToken.find(workLine)?.groupValues?.get(1)
            // Checked here because removing a page index can leave a line shorter than the
            // 4-character minimum that was applied before.
            if (workLine.length >= 5) {
                return ParsedWorkLogRow(null, cat, null, workLine.take(200), code, hfCategoryMap[cat] ?: "general", false)
            }
        }
        return null
    }

    // ── top-level parse ──

    suspend fun parseWorkLogs(file: File, onProgress: (ImportProgress) -> Unit): List<ParsedWorkLogRow> =
        parseDocument(file, onProgress).rows

    /** Reads a PDF as a due list (its items, unit times) or as work-log rows; the body is [WorkLogParseDocument]. */
    suspend fun parseDocument(file: File, onProgress: (ImportProgress) -> Unit): ParsedImport =
        withContext(Dispatchers.IO) { WorkLogParseDocument(onProgress, file)(this) }

    // ── label and dedupe helpers ──

    internal fun kindDisplayLabel(kind: String): String = when (kind.lowercase()) {
        "annual" -> "Annual"; "prebuy" -> "Pre-buy"; "phase_1" -> "Phase 1"; "phase_2" -> "Phase 2"; "phase_3" -> "Phase 3"
        "50hr" -> "50 Hour"; "100hr" -> "100 Hour"; "200hr" -> "200 Hour"
        else -> kind.split("_").joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
    }

    /**
     * Known kinds have fixed codes. Other kinds drop a "_package" suffix and are uppercased, so
     * "phase_1_package" becomes "05-PHASE_1".
     */
    internal fun inspectionRefCode(kind: String): String = when (kind.lowercase()) {
        "annual" -> "05-A"; "50hr" -> "05-50"; "100hr" -> "05-100"; "200hr" -> "05-200"
        else -> "05-${kind.removeSuffix("_package").uppercase()}"
    }

    /**
     * Makes "  Replace  Tire" and "replace tire" compare as equal.
     */
    internal fun titleKey(title: String): String =
        title.replace(Regex("\\s+"), " ").trim().lowercase()

    /**
     * A null reference becomes an empty string, giving keys like "::replace tire".
     */
    private fun rowKey(ref: String?, title: String): String =
        titleKey(ref ?: "") + "::" + titleKey(title)

    // ── save ──

    data class SaveOutcome(val created: Int, val skipped: Int, val similarOpen: Int, val message: String)

    suspend fun saveWorkLogs(
        orgId: String,
        planeId: String?,
        planeTail: String,
        fileName: String,
        rows: List<ParsedWorkLogRow>,
        workOrderId: String? = null,
        onProgress: (ImportProgress) -> Unit,
    ): SaveOutcome {
        val cloud = HFCloudSyncService()
        onProgress(ImportProgress("saving", 0, rows.size, t("Cross-referencing manual sections…")))
        // A failed manual lookup only removes the enrichment, because it yields an empty list.
        // fetchWorkLogs below is not wrapped, so its failure ends the save.
        val refIndex = runCatching { cloud.searchManualReferences(orgId, planeTail) }.getOrElse { emptyList() }

        // With no current user, both author fields are sent as null.
        val me = SharedStore.state.value.currentUser
        val userId = me?.accountId
        val userName = me?.displayName

        val allLogs = cloud.fetchWorkLogs(orgId)
        // A log belongs to this plane when its plane id matches. When either side has no plane id,
        // it matches instead on the tail number, ignoring case.
        fun onThisPlane(logPlaneId: String?, logTail: String?): Boolean =
            (logPlaneId != null && logPlaneId == planeId) || (planeId == null && logTail.equals(planeTail, ignoreCase = true)) ||
                (logPlaneId == null && logTail.equals(planeTail, ignoreCase = true))

        // Earlier imports are imported records on this plane with the same file name. They are
        // what the duplicate check compares against.
        val existingFromFile = allLogs.filter {
            it.isImportedRecord && it.importSourceName == fileName && onThisPlane(it.planeId, it.planeTailNumber)
        }
        val existingKeys = existingFromFile.map { rowKey(it.referenceCode, it.title) }.toSet()
        val incomingKeys = rows.map { rowKey(it.referenceCode, it.title) }.toSet()
        // Counts earlier-import rows whose key is absent from this file. They are only reported,
        // never deleted.
        val leftAlone = existingFromFile.count { rowKey(it.referenceCode, it.title) !in incomingKeys }
        // Open logs entered by hand (not imported, status not "done") on this plane are the
        // candidates for the similarity check.
        val liveTech = allLogs.filter {
            !it.isImportedRecord && it.status != "done" && onThisPlane(it.planeId, it.planeTailNumber)
        }
        // Holds ids of open logs already matched, so each one is counted at most once across all
        // rows.
        val touched = mutableSetOf<String>()

        // The first reference per key with a non-blank body wins. The key is the first five
        // characters lowercased, so "32-10-01" becomes "32-10", and the note text is cut to 300
        // characters.
        val sectionByATA = mutableMapOf<String, String>()
        for (ref in refIndex) {
            val r = ref.referenceCode ?: continue
            val key = r.take(5).lowercase()
            if (!sectionByATA.containsKey(key)) {
                val body = ref.bodyText
                if (!body.isNullOrBlank()) sectionByATA[key] = "${ref.title ?: ""} — ${ref.bodyText}".take(300)
            }
        }
        val matchByATA = mutableMapOf<String, RefMatch>()
        // Sorting puts "SEC-" codes first, then lower pageStart, with a null pageStart last. The
        // first reference per key wins after "SEC-" is stripped, so "SEC-32-10" is stored under
        // "32-10".
        for (ref in refIndex.sortedWith(compareBy({ if ((it.referenceCode ?: "").startsWith("SEC-")) 0 else 1 }, { it.pageStart ?: Int.MAX_VALUE }))) {
            val r = ref.referenceCode ?: continue
            val key = r.removePrefix("SEC-").take(5).lowercase()
            if (!matchByATA.containsKey(key)) matchByATA[key] = RefMatch(ref.id, ref.pageStart, ref.pageEnd, ref.title, ref.sourceManualName)
        }

        var created = 0
        var skipped = 0
        onProgress(ImportProgress("saving", 0, rows.size, t("Saving %s work logs…", rows.size)))
        rows.forEachIndexed { idx, row ->
            if (idx % 10 == 0) onProgress(ImportProgress("saving", idx, rows.size, t("Saving row %1\$s of %2\$s", idx + 1, rows.size)))
            // Only keys from earlier imports are checked, and this set is not updated as rows are
            // created.
            if (rowKey(row.referenceCode, row.title) in existingKeys) { skipped++; return@forEachIndexed }
            // Strips "ATA " and keeps the first two dash or slash parts, lowercased, to fit the manual
            // keys above. "AF-01" becomes "af-01", "32-10/1" becomes "32-10".
            val ataKey = row.referenceCode?.replace("ATA ", "")?.split("-", "/")?.take(2)?.joinToString("-")?.lowercase()
            val sectionText = ataKey?.let { sectionByATA[it] }
            val match = ataKey?.let { matchByATA[it] }
            // The first untouched open log scoring at least 0.6 is only recorded in touched. It is
            // not passed to createWorkLog or changed.
            val similarOpen = liveTech
                .filter { it.id !in touched }
                .firstOrNull { HFTitleSimilarity.score(it.title, row.title) >= 0.6 }
            if (similarOpen != null) touched.add(similarOpen.id)

            // Null parts are dropped, and the source is always present. Example: "Ref: ATA 32-10/4
            // · Source: log.pdf".
            val notes = listOfNotNull(
                row.referenceCode?.let { "Ref: $it" },
                sectionText?.let { "Manual: $it" },
                row.priority?.let { "Priority: $it" },
                "Source: $fileName",
            ).joinToString(" · ")

            // ataChapter is "ATA " plus the row's second field, such as "ATA 32", or "ATA EN" for
            // category-token rows.
            cloud.createWorkLog(
                orgId = orgId, planeId = planeId, planeTailNumber = planeTail,
                title = row.title, category = row.category, notes = notes,
                referenceCode = row.referenceCode, ataChapter = row.categoryCode?.let { "ATA $it" },
                importSourceName = fileName, isImportedRecord = true,
                manualReferenceId = match?.id, manualPageStart = match?.pageStart, manualPageEnd = match?.pageEnd,
                manualTitle = match?.title, manualSourceManual = match?.sourceManualName,
                sourceItemNumber = row.sourceItemNumber,
                createdByUserId = userId, createdByUserName = userName,
                workOrderId = workOrderId,
            )
            created++
        }

        // Persist checklist packages (per-package failures don't fail the import).
        val packagesWithItems = rows.filter { it.checklistItems.isNotEmpty() }
        // Checklists are saved only when a plane id is known. They are taken from all rows,
        // including rows skipped above as already imported, and rows without an inspection kind
        // are passed over.
        if (packagesWithItems.isNotEmpty() && planeId != null) {
            var persisted = 0
            val total = packagesWithItems.sumOf { it.checklistItems.size }
            for (pkg in packagesWithItems) {
                val kind = pkg.inspectionKind ?: continue
                onProgress(ImportProgress("saving", persisted, total, t("Saving %1\$s checklist — %2\$s items…", kindDisplayLabel(kind), pkg.checklistItems.size)))
                // A failed package is written to stderr and persisted still advances, so the other
                // packages and the import go on.
                runCatching {
                    cloud.replaceInspectionChecklist(orgId, planeId, planeTail, fileName, kind, pkg.checklistItems)
                }.onFailure { System.err.println("Checklist for ${kindDisplayLabel(kind)} failed to save (${hfSafeMessage(it)})") }
                persisted += pkg.checklistItems.size
            }
        }
        // The event id is "desktop-" plus the first 8 characters of a random UUID. It is sent even
        // when nothing was created.
        cloud.emitOrgEvent(orgId, "desktop-${UUID.randomUUID().toString().take(8)}", "work_logs_imported")

        var msg = t("Work logs added: %1\$s (from %2\$s)", created, fileName)
        if (workOrderId != null && created > 0) msg += " · " + t("attached to the open job")
        if (skipped > 0) msg += " · " + t("%s were already imported from this file and were not added again", skipped)
        if (leftAlone > 0) msg += " · " + t("%s from the earlier import of this file are no longer in it — left as they are", leftAlone)
        if (touched.isNotEmpty()) msg += " · " + t("%s open work logs a tech entered look similar — review them in Work Logs (nothing was closed)", touched.size)
        onProgress(ImportProgress("done", 1, 1, msg))
        // similarOpen is the number of distinct open logs matched, which is the size of touched.
        return SaveOutcome(created, skipped, touched.size, msg)
    }
}
