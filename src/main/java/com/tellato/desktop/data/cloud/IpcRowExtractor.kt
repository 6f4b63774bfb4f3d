package com.tellato.desktop.data.cloud

/**
 * Structured row extraction from IPC text via deterministic dot-leader grammar.
 */
object IpcRowExtractor {
    // Accepts dash-prefixed item numbers (-100, -3A) as well as plain ones
    // ("100B", "3A").
    private val ITEM = Regex("^-?\\d{1,4}[A-Z]{0,2}$")
    private val FIGURE = Regex("^\\d{1,3}[A-Z]?$")
    private val UNITS = Regex("^(?:\\d{1,4}|AR|NP|RF|REF|X)$")
    /**
     * Three or more dots, optionally spaced, so ". . ." also counts as a leader.
     */
    private val LEADER = Regex("(?:\\s*\\.){3,}\\s*")

    /** Header ATA code on a parts-list page ("51-70-26"). */
    private val HEADER_ATA = Regex("^\\s*(\\d{2}-\\d{2}-\\d{2})\\s*$")
    /** Mentions of other equipment inside nomenclature. */
    private val EQUIPMENT_IN_TEXT = Regex(
        "(?<![A-Za-z0-9\\-])(\\d{6}-\\d{1,2}-\\d{3})(?![A-Za-z0-9\\-])",
    )

    /**
     * Structured-extraction entry: a header ATA code starts a new equipment scope
     * (resets the figure); parts-list pages extract via columnLayoutRows or the
     * text fallback; figure state carries across pages within a scope.
     */
    fun extract(pageTexts: List<String>): List<IpcRow> {
        val rows = mutableListOf<IpcRow>()
        var figure: String? = null
        var scopeAta: String? = null
        pageTexts.forEachIndexed { idx, text ->
            if (!isPartsListPage(text)) return@forEachIndexed
            // The header code is looked for only in the first 15 lines.
            val ata = text.lineSequence().take(15).firstNotNullOfOrNull {
                HEADER_ATA.find(it)?.groupValues?.get(1)
            }
            // Only a different ATA code resets the figure; repeating the current code, or having
            // no header, keeps the figure from earlier pages.
            if (ata != null && ata != scopeAta) { scopeAta = ata; figure = null }
            val (r, fig) = extractPage(text, idx + 1, figure)
            figure = fig
            rows += r
        }
        return rows
    }

    /** True when a page carries the columnar parts-list header strip. */
    fun isPartsListPage(text: String): Boolean {
        // Only the first 60 lines are checked, and case is ignored.
        val head = text.lineSequence().take(60).joinToString("\n").uppercase()
        return "PART NUMBER" in head &&
            ("NOMENCLATURE" in head || "DESCRIPTION" in head)
    }

    /** Extract one page; returns rows plus the figure carried into the next page. */
    fun extractPage(
        text: String,
        pageNumber: Int,
        carryFigure: String?,
    ): Pair<List<IpcRow>, String?> {
        // Strip trailing CR and spaces, then normalize each line.
        val lines = text.split('\n').map { normalizeRowLine(it.trimEnd('\r', ' ')) }
        // The column layout never changes the figure, so the incoming figure passes through to the
        // next page unchanged.
        columnLayoutRows(lines, pageNumber, carryFigure)?.let { return it to carryFigure }

        val rows = mutableListOf<IpcRow>()
        var figure = carryFigure
        var i = 0
        while (i < lines.size) {
            val start = parseRowStart(lines[i])
            if (start == null) { i++; continue }
            // A figure from a row start carries over to later rows that have none.
            if (start.figure != null) figure = start.figure

            val parts = StringBuilder(start.rest)
            var j = i + 1
            while (!parts.toString().let(::closesRow) && j < lines.size) {
                val nxt = lines[j]
                if (nxt.isBlank() || parseRowStart(nxt) != null) break
                // Take at most three continuation lines.
                if (j > i + 3) break
                if (isFooter(nxt)) break
                parts.append(' ').append(nxt.trim()); j++
            }
            // A leader with nothing after it: the units/effectivity tail may sit
            // alone on the next line, so pull it in.
            if (parts.toString().let {
                    closesRow(it) && !hasTailAfterLeader(it) &&
                        j < lines.size && TAIL_ONLY.matches(lines[j].trim())
                }
            ) {
                parts.append(' ').append(lines[j].trim()); j++
            }

            val (description, eff, units) = splitTail(parts.toString())
            // Whitespace is collapsed and the context is capped at 160 characters.
            val context = "${start.item} ${start.pn} $description"
                .replace(Regex("\\s+"), " ").trim().take(160)
            rows += IpcRow(
                pageNumber, figure, start.item, start.pn, description,
                units, eff, PartNumberRules.EQUIPMENT_CODE.matches(start.pn), context,
            )
            // Mentions of other equipment inside nomenclature.
            for (m in EQUIPMENT_IN_TEXT.findAll(description)) {
                val mpn = m.groupValues[1]
                // A mention of the row's own part number is skipped, so no duplicate row is added.
                if (mpn != start.pn) {
                    rows += IpcRow(
                        pageNumber, figure, start.item, mpn, description,
                        units, eff, true, context,
                    )
                }
            }
            // j is always past i, so the loop resumes at the first line not taken into this row.
            i = j
        }
        return rows to figure
    }

    /**
     * Pages whose part-number column reads vertically in text extraction: the
     * lines between the PART NUMBER header and the NOMENCLATURE/DESCRIPTION
     * header become rows without descriptions. Returns null unless at least
     * three rows are found.
     */
    private fun columnLayoutRows(
        lines: List<String>,
        pageNumber: Int,
        figure: String?,
    ): List<IpcRow>? {
        val pnHeader = lines.indexOfFirst { "PART NUMBER" in it.uppercase() }
            .takeIf { it >= 0 } ?: return null
        val nomHeader = (pnHeader + 1 until lines.size).firstOrNull {
            val u = lines[it].trim().uppercase()
            u.startsWith("NOMENCLATURE") || u.startsWith("DESCRIPTION")
        } ?: return null
        val rows = mutableListOf<IpcRow>()
        for (k in pnHeader + 1 until nomHeader) {
            val trimmed = lines[k].trim()
            // Item-availability note between the headers: skip it.
            if (trimmed.startsWith("- ITEM NOT ILLUSTRATED")) continue
            // The use-on column header (bare use-on numbers) is a hard stop.
            if (USE_ON_HEADER.matches(trimmed)) break
            // A lone part-number token becomes its own row, except short
            // all-digit tokens.
            var line = trimmed
            val single = line.split(Regex("\\s+"))
            if (single.size == 1 && PartNumberRules.isColumnPartNumber(line)) {
                val numericSeq = line.all { ch -> ch.isDigit() }
                // Short all-digit tokens such as "1234" are not taken as part numbers, but "12345"
                // is.
                if (!(numericSeq && line.length < 5)) {
                    rows += IpcRow(
                        pageNumber, figure, null, line, "", null, null,
                        PartNumberRules.EQUIPMENT_CODE.matches(line), line,
                    )
                    continue
                }
            }
            // Otherwise peel up to four item/part-number pairs off the line.
            var guard = 0
            while (line.isNotEmpty() && guard++ < 4) {
                // The remainder is normalized again because it may start with a split item such as
                // "- 5".
                val st = parseRowStart(normalizeRowLine(line)) ?: break
                rows += IpcRow(
                    pageNumber, figure, st.item, st.pn, "", null, null,
                    PartNumberRules.EQUIPMENT_CODE.matches(st.pn),
                    "${st.item} ${st.pn}",
                )
                line = st.rest.trim()
            }
        }
        // With fewer than three rows the caller falls back to the text grammar.
        return if (rows.size >= 3) rows else null
    }

    private data class RowStart(
        val figure: String?,
        val item: String,
        val pn: String,
        val rest: String,
    )

    private fun parseRowStart(line: String): RowStart? {
        val t = line.trim()
        if (t.isEmpty()) return null

        // Either "FIGURE ITEM PN rest" or "ITEM PN rest".
        val tok = t.split(Regex("\\s+"), limit = 4)
        if (tok.size < 2) return null
        /**
         * The figure form is tried first, so "1 -5 123456-1 BOLT" reads as figure 1, item -5.
         */
        if (tok.size >= 3 && FIGURE.matches(tok[0]) && ITEM.matches(tok[1]) &&
            PartNumberRules.isColumnPartNumber(tok[2])
        ) return RowStart(tok[0], tok[1], tok[2], if (tok.size == 4) tok[3] else "")
        if (ITEM.matches(tok[0]) && PartNumberRules.isColumnPartNumber(tok[1])) {
            // An all-digit part number with nothing after it isn't an item+PN pair.
            val rest = t.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" }
            // A bare all-digit second token, as in "10 1234", is not taken as an item and part
            // number pair.
            if (rest.isBlank() && tok[1].all { ch -> ch.isDigit() }) return null
            return RowStart(null, tok[0], tok[1], rest)
        }
        return null
    }

    private fun closesRow(s: String): Boolean {
        val t = s.trim()
        if (t.isEmpty()) return false
        return LEADER.containsMatchIn(t)
    }

    /** Units-only tail line, optionally preceded by one token. */
    private val TAIL_ONLY = Regex("^(?:\\S+\\s+)?(?:\\d{1,4}|AR|NP|RF|REF|X)$")

    /** True when non-blank text follows the last dot-leader. */
    private fun hasTailAfterLeader(s: String): Boolean {
        val last = LEADER.findAll(s).lastOrNull() ?: return false
        return s.substring(last.range.last + 1).isNotBlank()
    }

    private fun isFooter(line: String): Boolean {
        val t = line.trim()
        return t.startsWith("- ITEM NOT ILLUSTRATED") ||
            t.startsWith("Page ") || t.matches(Regex("^[A-Z][a-z]{2}\\.? \\d{1,2}/\\d{2}$"))
    }

    /**
     * Matches "12345" through "123456789", with single optional spaces between the digits.
     */
    private val USE_ON_HEADER = Regex("^1\\s?2\\s?3\\s?4\\s?5(?:\\s?6)?(?:\\s?7)?(?:\\s?8)?(?:\\s?9)?$")

    private fun normalizeRowLine(line: String): String {
        // Join a lone hyphen to the following digit ("- 5" -> "-5").
        var t = line.replace(Regex("^(\\s*)-\\s+(?=\\d)"), "$1-")
        // Join an item number and a single-letter suffix separated by a space
        // when a part number follows (" 1 A PN" -> " 1A PN").
        val m1 = Regex("^(\\s*-?\\d{1,4})\\s([A-Z])\\s(\\S+)(.*)$").find(t)
        // Part numbers of two characters or fewer don't trigger the join.
        if (m1 != null && PartNumberRules.isColumnPartNumber(m1.groupValues[3]) &&
            m1.groupValues[3].length > 2
        ) {
            t = m1.groupValues[1] + m1.groupValues[2] + " " + m1.groupValues[3] + m1.groupValues[4]
        }
        return t
    }

    /** Splits a row's text into description, effectivity and units. */
    private fun splitTail(raw: String): Triple<String, String?, String?> {
        var s = raw.trim()
        // Dots at the start are left over from a leader before the text and would otherwise be
        // read as the split point.
        s = s.replace(Regex("^(?:\\.\\s*)+"), "")
        // Only the last leader splits the text; earlier dot runs stay in the description.
        val leader = LEADER.findAll(s).lastOrNull()
        val descPart: String
        val after: String
        if (leader != null) {
            descPart = s.substring(0, leader.range.first)
            after = s.substring(leader.range.last + 1)
        } else {
            descPart = s
            after = ""
        }
        var desc = descPart.replace(Regex("\\s+"), " ").trim()
        // Splitting an empty string yields one empty token, which the filter drops.
        val tail = after.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.toMutableList()
        var units: String? = null
        // The last tail token is the units and any tokens before it are the effectivity, so "BOLT
        // ....... A 2" gives description "BOLT", effectivity "A" and units "2".
        if (tail.isNotEmpty() && UNITS.matches(tail.last())) {
            units = tail.removeAt(tail.size - 1)
        } else if (leader == null) {
            // Without a leader, only a lettered units code ends the description.
            val words = desc.split(' ')
            // A trailing number without a leader is kept in the description, because it may belong
            // to the text.
            if (words.size > 1 && UNITS.matches(words.last()) && words.last().any { it.isLetter() }) {
                units = words.last()
                desc = words.dropLast(1).joinToString(" ")
            }
        }
        val eff = tail.joinToString(" ").trim().ifEmpty { null }
        return Triple(desc.trimEnd('.', ' '), eff, units)
    }

}
