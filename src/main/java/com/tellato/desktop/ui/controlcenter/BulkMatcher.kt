package com.tellato.desktop.ui.controlcenter

import com.tellato.core.model.HFPlane
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFInspectionKind
import java.io.File
import kotlin.io.use
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/** Matches bulk-import PDFs to planes and guesses their document type. */
internal object BulkMatcher {
    /** Matches an N-number: "N", one to five digits, then up to two letters. */
    private val TAIL_RE = Regex("""\bN[0-9]{1,5}[A-Z]{0,2}\b""")

    /** Generic tokens that should NOT be treated as discriminating make/model. */
    private val GENERIC_TOKENS =
        setOf("AIR", "AND", "THE", "INC", "LLC", "MODEL", "TYPE")

    /** Matches "IPC" as a standalone word, not as part of another word. */
    private val IPC_KW = Regex("""\bIPC\b""")

    /** Matches "SRM" as a standalone word. */
    private val SRM_KW = Regex("""\bSRM\b""")

    /** Matches "T&E" as a standalone word. */
    private val TE_KW = Regex("""\bT&E\b""")

    /** Matches "100 HOUR" variants — hyphen, space, or no separator. */
    private val HUNDRED_HOUR = Regex("""\b100[-\s]?HOUR\b""")

    /** Matches an Item / Part-No column header. */
    private val PART_NUMBER_TABLE =
        Regex("""ITEM\b[\s\S]{0,40}?PART\s*(?:NO|NUMBER|NBR|N°)""")

    /** "Labor", "Labour", "Man-Hours", "Man-Hrs", "Man Hours" — work-order labor lines. */
    private val LABOR_KW =
        Regex("""\b(?:LABOR|LABOUR|MAN[-\s]?HRS?|MAN[-\s]?HOURS?)\b""")

    /** Extract the text of the first [maxPages] pages. Returns "" (never throws) if the PDF cannot be parsed. */
    fun firstPagesText(file: File, maxPages: Int = 2): String =
        runCatching {
            // use closes the document even when text extraction throws, and runCatching then turns
            // the failure into "".
            Loader.loadPDF(file).use { doc ->
                val stripper = PDFTextStripper()
                stripper.startPage = 1
                // Clamped to at least 1 so a zero-page document or a maxPages of 0 still gives a
                // valid range. For example, a 5-page file with maxPages 2 reads pages 1–2, and a
                // 1-page file reads page 1 only.
                stripper.endPage = minOf(maxPages, doc.numberOfPages).coerceAtLeast(1)
                stripper.getText(doc)
            }
        }.getOrDefault("")

    /**
     * Classify [file] against [planes] using its first 2 pages of text plus its filename.
     * Priority: HIGH (tail) > MEDIUM (make/model token) > UNMATCHED.
     */
    fun analyze(file: File, planes: List<HFPlane>): BulkFileRow {
        val text = firstPagesText(file)
        // The filename is appended so a tail or model in the name still matches when the PDF text
        // is empty or unreadable.
        val hay = (text + "\n" + file.name).uppercase()
        val guess = classifyType(text, file.name)

        // Tail match: a regex tail candidate, or the plane's tail number as a word in the haystack.
        val tailCandidates = TAIL_RE.findAll(hay).map { it.value }.toSet()
        // Planes are tried in list order, and the first tail hit wins. A tail counts only as a whole
        // word, so N12 is not found inside N123.
        planes.firstOrNull { p ->
            val tail = p.tailNumber.uppercase().trim()
            // Blank tails are skipped because every string contains "", which would make such a
            // plane match every file.
            tail.isNotBlank() && (tail in tailCandidates || Regex("(?<![A-Z0-9])${Regex.escape(tail)}(?![A-Z0-9])").containsMatchIn(hay))
        }?.let { hit ->
            return BulkFileRow(
                file = file,
                planeTail = hit.tailNumber,
                docType = guess.type,
                typeStrong = guess.strong,
                confidence = MatchConfidence.HIGH,
                reason = t("Tail %s", hit.tailNumber) + " · " + guess.type.localized(),
            )
        }

        // Medium: manufacturer, model or aircraft type token appears in the haystack.
        planes.forEach { p ->
            matchedMakeModelToken(hay, p)?.let { token ->
                return BulkFileRow(
                    file = file,
                    planeTail = p.tailNumber,
                    docType = guess.type,
                    typeStrong = guess.strong,
                    confidence = MatchConfidence.MEDIUM,
                    reason = t("Matched \"%s\"", token) + " · " + guess.type.localized(),
                )
            }
        }

        return BulkFileRow(
            file = file,
            planeTail = null,
            docType = guess.type,
            typeStrong = guess.strong,
            confidence = MatchConfidence.UNMATCHED,
            reason = t("No tail / make / model — pick a plane") + " · " + guess.type.localized(),
        )
    }

    /** Returns the first discriminating make/model/type token from [plane] that appears in [hay]. */
    private fun matchedMakeModelToken(hay: String, plane: HFPlane): String? {
        // Accept the whole field (e.g. "KING AIR 350") or any space/hyphen/slash/comma-delimited
        // token that is not generic and is at least 3 chars long.
        val fields = listOfNotNull(plane.manufacturer, plane.model, plane.aircraftType)
        for (field in fields) {
            // Try the whole field first (covers multi-word "KING AIR", "BE40", etc.)
            val whole = field.trim().takeIf { it.length >= 3 }
            // The whole field is not checked against GENERIC_TOKENS. For "KING AIR 350" the whole
            // phrase is tried first; then "KING" and "350" can match alone, while "AIR" is
            // skipped.
            if (whole != null && hay.contains(whole.uppercase())) return whole
            // Try individual tokens
            field.split(' ', '-', '/', ',').forEach { raw ->
                val token = raw.trim()
                // The token is returned in its original case for the reason text; only the
                // comparison is uppercased.
                if (token.length >= 3 && token.uppercase() !in GENERIC_TOKENS &&
                    hay.contains(token.uppercase())) return token
            }
        }
        return null
    }

    /**
     * Weak first-pass type guess with "AMM" as the catch-all.
     * Priority (most specific → least):
     *   IPC > SRM > SquawkList > Inspection > DueList > WorkOrder > T/E > AMM(fallback)
     */
    fun classifyType(pageText: String, fileName: String): TypeGuess {
        // Uppercased because every keyword and regex here is written in capitals.
        val hay = (pageText + "\n" + fileName).uppercase()
        // Labor with a cost, or a corrective-action section, marks a work-order form.
        val looksLikeLabor = LABOR_KW.containsMatchIn(hay) &&
            (hay.contains("COST") || hay.contains("$"))
        val hasCorrectiveAction = hay.contains("CORRECTIVE ACTION") || hay.contains("CORRECTIVE-ACTION")
        val hasPartNumberTable = PART_NUMBER_TABLE.containsMatchIn(hay)
        val looksLikeAp = hay.contains("SIGN-OFF") || hay.contains("SIGN OFF") ||
            hay.contains("MECHANIC") || hay.contains("INSPECTOR") ||
            hay.contains("INITIALS") || hay.contains("CHECKLIST") ||
            hay.contains("INSP DATE") || hay.contains("A&P")
        // IPC: a catalog phrase or standalone "IPC" is definitive; a part-number table
        // alone is the weak structural fallback.
        val looksLikeIpc = hay.contains("ILLUSTRATED PARTS") ||
            hay.contains("PARTS CATALOG") || IPC_KW.containsMatchIn(hay)
        // A bare part-number table still yields IPC, but weak. Because this runs first, IPC wins
        // over every later type.
        if (looksLikeIpc || hasPartNumberTable) {
            return TypeGuess(DocType.IPC, looksLikeIpc)
        }
        // SRM — "structural repair" phrase is definitive; also a standalone "SRM" token.
        if (hay.contains("STRUCTURAL REPAIR") || SRM_KW.containsMatchIn(hay)) {
            return TypeGuess(DocType.SRM, true)
        }
        // SquawkList — defect wording counts only when there is no labor cost or corrective action.
        if ((hay.contains("SQUAWK") || hay.contains("DISCREPANCY") || hay.contains("GRIPE")) &&
            !looksLikeLabor && !hasCorrectiveAction) {
            // Defect wording on a form with labor cost or corrective action falls through, so such
            // forms can reach WORK_ORDER instead.
            return TypeGuess(DocType.SQUAWK_LIST, true)
        }
        // Inspection: a known inspection kind in the title, or inspection wording plus sign-off cues.
        val inspKw = hay.contains("INSPECTION") || hay.contains("ANNUAL") ||
            HUNDRED_HOUR.containsMatchIn(hay) || hay.contains("PHASE")
        // Inspection wording alone is not enough; it needs one of the sign-off cues as well.
        val weakInspection = inspKw && looksLikeAp
        // fromTitle gets the original-case text, not the uppercased haystack.
        if (HFInspectionKind.fromTitle(pageText + "\n" + fileName) != null || weakInspection) {
            return TypeGuess(DocType.INSPECTION, true)
        }
        // Due list
        if (hay.contains("DUE LIST") || hay.contains("DUE ITEMS") || hay.contains("FH PKG")) {
            return TypeGuess(DocType.DUE_LIST, true)
        }
        // Work order: explicit heading, or labor cost together with corrective action.
        val strongWo = hay.contains("WORK ORDER") || hay.contains("WORK CARD")
        if (strongWo || (looksLikeLabor && hasCorrectiveAction)) {
            // Only an explicit heading makes this strong; labor plus corrective action alone gives
            // a weak guess.
            return TypeGuess(DocType.WORK_ORDER, strongWo)
        }
        if (TE_KW.containsMatchIn(hay) || hay.contains("TOOLS AND EQUIPMENT")) {
            return TypeGuess(DocType.TE, true)
        }
        // Must stay after the T&E check: bare TOOLS or EQUIPMENT is only a weak TE guess.
        if (hay.contains("TOOLS") || hay.contains("EQUIPMENT")) {
            return TypeGuess(DocType.TE, false)
        }
        // No cue matched, so AMM is returned as a weak catch-all.
        return TypeGuess(DocType.AMM, false)
    }
}
