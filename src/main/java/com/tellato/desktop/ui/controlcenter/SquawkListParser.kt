package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.data.SharedStore.SquawkDraft
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Best-effort extraction of squawks / discrepancies from a logbook PDF.
 * Local + heuristic; an unreadable PDF yields no text.
 */
internal object SquawkListParser {

    /**
     * Body is group 2: "Squawk #12: Left brake soft" yields "Left brake soft". The number is
     * capped at three digits and the body needs at least three characters.
     */
    private val ITEM_RE = Regex(
        """^(?:squawk|discrepancy|gripe|item|no\.?|#)?\s*#?\s*(\d{1,3})\s*[.)\-:]\s+(.{3,})""",
        RegexOption.IGNORE_CASE,
    )
    private val BULLET_RE = Regex("""^[-•*–·▪◦]\s+(.{3,})""")
    /**
     * Anchored at line start, so only a leading word counts. It also rejects rule lines made only
     * of underscores, dots, dashes or equals signs.
     */
    private val NOISE_RE = Regex(
        """^(?:page\b|printed\b|date\b|tail\b|aircraft\b|shop\b|n\d{2,5}[a-z]{0,2}\b|squawk\s+list\b|discrepancy\s+list\b|_+|\.+|-+|=+)""",
        RegexOption.IGNORE_CASE,
    )
    // Section headings: an "open"/discrepancy list is ours; resolved/other
    // bins are not.
    private val SQUAWK_SECTION_RE =
        Regex("SQUAWK|DISCREPANC|GRIPE|DEFECT|WRITE[\\s-]?UP|\\bOPEN\\b", RegexOption.IGNORE_CASE)
    private val OTHER_SECTION_RE =
        Regex("COMPLETE|RESOLVED|CLOSED|\\bDONE\\b|SCHEDULED|PARTS|NOTES?\\b|SIGN|INVOICE|LABOU?R", RegexOption.IGNORE_CASE)

    /**
     * A line that reads like a section heading introducing a bin of items: short,
     * (mostly) upper-case, no trailing sentence period, not a numbered/bulleted
     * line, and not an ALL-CAPS prose sentence (which ends in "."). Checked in
     * [parseLines] BEFORE item/noise matching so it is a real section boundary.
     */
    internal fun isHeader(line: String): Boolean {
        val l = line.trim()
        if (l.length !in 3..70) return false
        // Numbered and bulleted lines are never headings, so "1. OIL LEAK" stays an item.
        if (ITEM_RE.containsMatchIn(l) || BULLET_RE.containsMatchIn(l)) return false
        // A short line with a trailing colon introduces the (possibly empty) section
        // that follows ("NOTES:", "SQUAWKS:", "PARTS ORDERED:"), so it is honoured
        // as a boundary even with no items.
        if (l.endsWith(":") && l.count { it == ' ' } <= 5) return true
        val letters = l.filter { it.isLetter() }
        if (letters.length < 3) return false
        val upperRatio = letters.count { it.isUpperCase() }.toDouble() / letters.length
        // "OPEN SQUAWKS" has an upper-case ratio of 1.0 and counts as a heading. "REPLACED TIRE."
        // is rejected by its trailing period.
        return upperRatio >= 0.9 && !l.endsWith(".")
    }

    /**
     * Any load or extraction failure yields "", so parse returns an empty list.
     */
    private fun readText(file: File, maxPages: Int = 20): String = runCatching {
        Loader.loadPDF(file).use { doc ->
            val s = PDFTextStripper().apply {
                // Reads at most maxPages pages, and endPage never drops below 1.
                startPage = 1; endPage = minOf(maxPages, doc.numberOfPages).coerceAtLeast(1)
            }
            s.getText(doc)
        }
    }.getOrDefault("")

    fun parse(file: File): List<SquawkDraft> = parseLines(readText(file).lines())

    /**
     * Returns the squawks found in the logbook body text as [SquawkDraft]s;
     * empty when nothing usable is found.
     */
    internal fun parseLines(raw: List<String>): List<SquawkDraft> {
        /** A squawk line together with its section heading and any follow-up notes. */
        data class Entry(val body: String, val note: StringBuilder, val section: String?)

        val lines = raw.map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return emptyList()
        // Walk top-to-bottom, tracking the current section heading. A numbered or
        // bulleted line is a squawk; a following line in the same section is its note.
        val entries = mutableListOf<Entry>()
        var section: String? = null
        for (ln in lines) {
            // A heading is a section boundary — check it FIRST so a real section
            // is never mistaken for an item, noise line, or a note.
            if (isHeader(ln)) { section = ln; continue }
            val body = ITEM_RE.find(ln)?.groupValues?.get(2) ?: BULLET_RE.find(ln)?.groupValues?.get(1)
            if (body != null) {
                entries.add(Entry(body.trim(), StringBuilder(), section))
            } else if (entries.isNotEmpty() && entries.last().section == section &&
                ln.length in 2..300 && !NOISE_RE.containsMatchIn(ln) && ln.any { it.isLetter() }
            ) {
                // Only capture a note when the previous entry is in the SAME section.
                // Gated on content, not indentation.
                entries.last().note.append(if (entries.last().note.isEmpty()) "" else " ").append(ln)
            }
        }
        // If any section is an open "squawk/discrepancy" list, items from any
        // OTHER section are not defects. Keep only the squawk sections. In a
        // pure numbered list (no headings) every entry's section is null and all
        // are kept.
        val hasSquawkSection = entries.any { e ->
            e.section != null && SQUAWK_SECTION_RE.containsMatchIn(e.section) &&
                !OTHER_SECTION_RE.containsMatchIn(e.section)
        }
        // Keep only defect sections. When we found squawk-like headings, keep those;
        // otherwise keep only items whose heading isn't a known non-squawk section.
        val kept = entries.filter { e ->
            if (hasSquawkSection)
                // Entries seen before the first heading have a null section and are dropped here.
                e.section != null && SQUAWK_SECTION_RE.containsMatchIn(e.section) &&
                    !OTHER_SECTION_RE.containsMatchIn(e.section)
            else (e.section == null || !OTHER_SECTION_RE.containsMatchIn(e.section))
        }
        val fromItems = kept.mapNotNull { toDraft(it.body, it.note.toString()) }
        // Items were found but none survived the section filter: return nothing
        // rather than harvesting loose lines.
        if (fromItems.isEmpty() && entries.isNotEmpty()) return emptyList()
        if (fromItems.isNotEmpty()) return fromItems

        // Unstructured fallback: reasonable, non-noise prose lines as candidates.
        val candidates = lines.filter { ln ->
            ln.length in 8..220 && !NOISE_RE.containsMatchIn(ln) && !isHeader(ln) &&
                ln.any { it.isLetter() }
        }
        // Fallback output is capped at 150 drafts.
        return candidates.mapNotNull { toDraft(it, "") }.take(150)
    }

    private fun toDraft(body: String, extraNote: String): SquawkDraft? {
        var text = body.replace(Regex("\\s+"), " ").trim()
        if (text.length < 3) return null
        // Long rows: split the first clause out as the title, and keep
        // the remainder as a NOTE rather than dropping it.
        var note = ""
        if (text.length > 140) {
            // A 200-char row whose last space within the first 140 chars is at index 120 gets a
            // 120-char title, and the rest becomes the note. A break before index 40, or none at
            // all (-1), cuts hard at 140.
            val cut = text.take(140).lastIndexOfAny(charArrayOf('.', ';', ',', ' '))
            val at = if (cut in 40..140) cut else 140
            val title = text.take(at).trim().ifEmpty { text.take(140) }
            note = text.substring(minOf(at, text.length)).trim()
            text = title
        }
        // The split-off remainder comes before the follow-up note lines.
        val fullNote = listOf(note, extraNote).filter { it.isNotBlank() }.joinToString(" ").trim()
        return SquawkDraft(text, fullNote, "general")
    }
}
