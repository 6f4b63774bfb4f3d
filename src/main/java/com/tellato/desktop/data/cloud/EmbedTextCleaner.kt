package com.tellato.desktop.data.cloud

/**
 * Embedding text cleaner: strips manual boilerplate (banners, TOC leaders, data module codes,
 * page markers, dates) from titles, codes and bodies before they are embedded.
 */
object EmbedTextCleaner {
    const val CAP = 1800
    /**
     * These lookarounds stop a match from starting or ending inside a longer alphanumeric token.
     */
    private const val WB = "(?<![A-Za-z0-9])"
    private const val WE = "(?![A-Za-z0-9])"
    private const val DMC = """[0-9]{2}-A-[0-9A-Z]{2}(?:-[0-9A-Z|]{1,5}){3,6}(?:\.PDF)?"""
    private val DROP_LINE = listOf(
        Regex("""^(?:Table of Contents|TABLE OF CONTENTS|Index of Tables|Index of Figures|INDEX OF TABLES|INDEX OF FIGURES)(?: Page)?$"""),
        Regex("""^(?:References|Table [0-9]+ +References|Data module/Technical publication Title|End of data module)$"""),
    )
    private val DMC_LINE_START = Regex("""^$DMC$WE""")
    private val PHRASES = listOf(
        // Manual-series banner at the start of a line.
        Regex("""^[A-Z0-9./ -]{0,40}(?:MAINTENANCE MANUAL|WIRING DIAGRAM MANUAL|WIRING MANUAL|ILLUSTRATED PARTS CATALOG|STRUCTURAL REPAIR MANUAL)$WE"""),
        Regex("""(?:THIS PAGE (?:HAS BEEN )?|This page (?:has been )?)?(?:INTENTIONALLY LEFT BLANK|[Ii]ntentionally left blank)\.?"""),
        Regex("""$WB[0-9]{1,3} [^.]{1,80}?\.{4,} *[0-9]*"""),
        Regex("""$WB$DMC$WE"""),
        Regex("""${WB}UNCLASSIFIED$WE"""),
        Regex("""$WB(?:EFFECTIVITY|Effectivity):?(?: (?:ALL|All)$WE)?"""),
        Regex("""$WB[0-9]{4} - [0-9]{4}$WE"""),
        Regex("""${WB}Page [0-9]+$WE"""),
        Regex("""$WB[0-9]{4}-[0-9]{2}-[0-9]{2}$WE"""),
        Regex("""$WB(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\.[0-9]{2}/[0-9]{2}$WE"""),
        Regex("""\.{4,} *[0-9]*"""),
        Regex("""(?:Table of Contents|Index of Tables|Index of Figures)(?: Page)?"""),
        Regex("""End of data module"""),
    )
    private val SPACES = Regex("""[ \t]+""")
    private val DIGITS = Regex("""[0-9]+""")
    private val TOC_PAGE = Regex("""CHAPTER SECTION SUBJECT|$WB[0-9]{2}-TOC$WE""")
    private val CHROME_TITLE = Regex("""^(?:MANUAL|EFFECTIVITY)(?: [A-Za-z0-9]{1,2})?$""")
    private val PAGE_CODE = Regex("""^(?:PG-|[A-Z]{2,4}-p)[0-9]+$""")

    // Trims only spaces and tabs, not other whitespace.
    private fun String.trimST(): String {
        var start = 0
        var end = this.length
        while (start < end && (this[start] == ' ' || this[start] == '\t')) start++
        while (end > start && (this[end - 1] == ' ' || this[end - 1] == '\t')) end--
        return substring(start, end)
    }

    private fun scrub(line: String): String {
        var s = line.trimST()
        // Order matters: the numbered leader pattern runs before the bare leader pattern. Each
        // match becomes a space so the neighbouring words stay apart.
        for (pat in PHRASES) s = pat.replace(s, " ")
        return s.replace(SPACES, " ").trimST()
    }

    // Meaningful if it holds a character at or above U+0100 or two adjacent ASCII letters.
    private fun meaningful(s: String): Boolean =
        s.indices.any { s[it].code >= 0x100 || (it + 1 < s.length && s[it].isAsciiLetter() && s[it + 1].isAsciiLetter()) }

    private fun Char.isAsciiLetter() = this in 'A'..'Z' || this in 'a'..'z'

    /**
     * CRLF becomes LF. A lone CR is removed rather than treated as a line break.
     */
    private fun lines(text: String): List<String> = text.replace("\r", "").split("\n")

    /** Cleaned body; empty if it is missing or a table-of-contents page. */
    fun cleanBody(body: String?, cleanedTitle: String = ""): String {
        // A table-of-contents marker anywhere in the body discards the whole body, not just that
        // line.
        if (body.isNullOrEmpty() || TOC_PAGE.containsMatchIn(body)) return ""
        val seen = HashSet<String>()
        // Seeding with the title drops a body line that repeats it, even with different numbers.
        if (cleanedTitle.isNotEmpty() && cleanedTitle.length <= 80) {
            seen.add(cleanedTitle.replace(DIGITS, "#"))
        }
        val out = ArrayList<String>()
        for (rawLine in lines(body)) {
            val t = rawLine.trimST()
            if (DROP_LINE.any { it.containsMatchIn(t) }) continue
            // A line of up to 120 characters that starts with a data module code is dropped whole.
            // Longer lines only lose the code itself.
            if (t.length <= 120 && DMC_LINE_START.containsMatchIn(t)) continue
            val c = scrub(t)
            if (!meaningful(c)) continue
            // Lines of 80 characters or less are deduplicated with digit runs replaced by "#", so
            // "Step 1" and "Step 2" count as repeats. Longer lines are always kept.
            if (c.length <= 80 && !seen.add(c.replace(DIGITS, "#"))) continue
            out.add(c)
        }
        return out.joinToString("\n")
    }

    /** Cleaned title; empty if it is boilerplate or not meaningful. */
    fun cleanTitle(title: String?): String {
        if (title.isNullOrEmpty()) return ""
        val s = lines(title).map { scrub(it) }.filter { it.isNotEmpty() }.joinToString(" ")
        // For example, "MANUAL A1" or "EFFECTIVITY" yields "".
        return if (!meaningful(s) || CHROME_TITLE.matches(s)) "" else s
    }

    /** Real reference code; empty for synthetic page codes. */
    fun cleanCode(code: String?): String {
        val c = code.orEmpty().trimST()
        return if (PAGE_CODE.matches(c)) "" else c
    }

    /** Assemble the final embedding text: title, code, body; each cleaned, deduped, capped. */
    fun embedText(title: String?, referenceCode: String?, bodyText: String?): String {
        val cleanedTitle = cleanTitle(title)
        return listOf(cleanedTitle, cleanCode(referenceCode), cleanBody(bodyText, cleanedTitle))
            .filter { it.isNotEmpty() }.joinToString("\n").take(CAP)
    }
}
