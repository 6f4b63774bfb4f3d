package com.tellato.desktop.data.cloud

/**
 * Extracts ATA codes with their optional sub-codes.
 *
 * Canonical form: `XX-XX` or `XX-XX-XX`. Examples: `72-11`, `32-15-04`.
 *
 * Pure object — no Android deps.
 */
object ATACodeExtractor {

    // \b avoids false positives in numbers such as "1234-56".
    // 2 digits, hyphen, 2 digits, optionally (hyphen + 2 digits).
    private val ATA_RE = Regex("""\b\d{2}-\d{2}(?:-\d{2})?\b""")

    /**
     * The distinct ATA codes in the text, in order of first appearance. An empty list if there
     * are none.
     */
    fun codes(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        // Keeps first-seen order and drops repeats: "72-11, 32-15, 72-11" gives [72-11, 32-15].
        val seen = linkedSetOf<String>()
        // Matches never overlap and the optional group is greedy, so "32-15-04" gives one code,
        // not "32-15" as well.
        for (m in ATA_RE.findAll(text)) {
            seen += m.value
        }
        return seen.toList()
    }
}
