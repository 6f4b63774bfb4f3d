package com.tellato.desktop.data.cloud

/**
 * Splits a free-form cross-reference head string into a [Code] and the
 * trailing description. Recognises:
 *
 * - **AD** — `(19|20)##-##-##` (strict numeric date).
 * - **SB** — two shapes:
 *     1. `80-###` / `80-####`
 *     2. `[VENDOR-]SB-...` (vendor prefix of up to five characters,
 *        case-insensitive)
 * - **ATA** — anything else that matches the structural task grammar
 *   (≥2 dash-separated segments).
 *
 * **ATA-structure guards:**
 *
 * 1. Any candidate containing a lowercase word segment (4+ letters) is
 *    rejected; that is prose, not a task code.
 * 2. ATA codes never absorb qualifier tokens; those start the
 *    description verbatim.
 *
 * Everything else returns null.
 */
object TaskCodeClassifier {

    enum class Kind { ATA, AD, SB, UNKNOWN }

    data class Code(
        val kind: Kind,
        val number: String,
        val qualifier: String?,
    ) {
        /**
         * A blank qualifier shows the bare number, so an SB with number "80-123" and qualifier
         * "Rev D" is labelled "SB 80-123 Rev D".
         */
        val full: String get() = if (qualifier.isNullOrBlank()) number else "$number $qualifier"
        val label: String get() = when (kind) {
            Kind.ATA -> "ATA $full"
            Kind.AD -> "AD $full"
            Kind.SB -> "SB $full"
            Kind.UNKNOWN -> full
        }
        val ataChapter: String?
            get() = when (kind) {
                // Takes the first two characters before the first dash, so "05-10-00" gives "05",
                // "123-45" gives "12", and "5-10" or "A1-20" give null.
                Kind.ATA -> number.substringBefore('-').take(2).takeIf { it.length == 2 && it.all(Char::isDigit) }
                else -> null
            }
    }

    private val AD_RE = Regex("""^(?:19|20)\d{2}-\d{2}-\d{2}$""")
    private val PIAGGIO_SB_RE = Regex("""^80-\d{3,4}$""")
    private val VENDOR_SB_RE = Regex("""^(?:[A-Z0-9]{1,5}-)?SB-[A-Z0-9-]+$""", RegexOption.IGNORE_CASE)
    private val TASK_RE = Regex("""^[0-9A-Z][0-9A-Za-z./]*(?:-[0-9A-Za-z./]+)+$""")

    // A segment of 4+ lowercase letters, bounded by start/end or `-`/`/`.
    // Short lowercase fragments inside a code are still accepted.
    private val LOWERCASE_WORD_SEGMENT_RE = Regex("""(?:^|[-/])[a-z]{4,}(?=$|[-/])""")

    /**
     * Classify [head]. Returns `(code, descriptionRemainder)` on a hit,
     * null otherwise.
     *
     * AD/SB qualifiers such as `Rev D`, `Part 3`, `Case 345` or `LH` are
     * absorbed into the code's qualifier, not into the description.
     * **ATA codes do not absorb qualifiers.**
     */
    fun classify(head: String): Pair<Code, String>? {
        // A blank or whitespace-only head yields no tokens and returns null.
        val tokens = head.trim().split(Regex("""\s+""")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        val token1 = tokens[0]

        // Order matters: "2019-01-02" and "80-123" also fit TASK_RE, so the AD and SB tests must
        // run first. The lowercase-word guard only screens ATA candidates, so a case-insensitive
        // SB such as "abc-sb-12" still passes.
        val kind = when {
            AD_RE.matches(token1) -> Kind.AD
            PIAGGIO_SB_RE.matches(token1) -> Kind.SB
            VENDOR_SB_RE.matches(token1) -> Kind.SB
            !TASK_RE.matches(token1) -> return null
            LOWERCASE_WORD_SEGMENT_RE.containsMatchIn(token1) -> return null
            else -> Kind.ATA
        }

        // ATA codes don't absorb qualifier tokens; SB/AD can.
        val qualifierLen = if (kind == Kind.ATA) 1 else 1 + qualifierLength(tokens.drop(1), kind)
        // For ATA, subList(1, 1) is empty and joins to "", so the qualifier is always null.
        val qualifier = tokens.subList(1, qualifierLen).joinToString(" ").takeIf { it.isNotBlank() }
        val description = tokens.drop(qualifierLen).joinToString(" ")
        return Code(kind, token1, qualifier) to description
    }

    // SB qualifier words (Rev/Part/Case/R/Revision) and side markers
    // (LH, RH, L, R, left, right, (left), (right)), compared in lowercase.
    private val SB_QUALIFIER_WORDS = setOf("rev", "part", "case", "r", "revision")
    private val SB_QUALIFIER_TOKENS = setOf("lh", "rh", "l", "r", "(left)", "(right)", "left", "right")
    private val PARAGRAPH_WORDS = setOf(
        "paragraph", "paragraphs", "par.", "par", "para.", "para",
    )
    // Paragraph-part forms after a paragraph word: one or more bracketed
    // parts like `(a)` or `[2]`, dotted numbers like `3.1.a`, or roman
    // numerals, each with an optional trailing `,`, `.` or `;`.
    private val PARAGRAPH_PART_RE = Regex(
        """^(?:(?:[(\[][0-9A-Za-z]{1,4}[)\]])+[,.;]?|\d+(?:\.[0-9A-Za-z]+)*[,.;]?|[ivxIVX]{1,5}[,.;]?)$""",
    )

    // SB revision suffix: bare uppercase letter, letter + 1-3 digits, or
    // 1-3 digits + optional uppercase letter.
    private val SB_PART_RE = Regex("""^(?:[A-Z]\d{1,3}|\d{1,3}[A-Z]?|[A-Z])$""")

    /**
     * Returns the number of leading tokens in [rest] that should be
     * absorbed into a qualifier of [kind]. **ATA codes never absorb** —
     * caller enforces that contract by not calling this for kind=ATA.
     *
     * **Paragraph patterns** (`para.`/`par.`/`paragraph` followed by
     * paragraph-part forms) are absorbed for any kind; the remaining
     * qualifier forms only for SB.
     */
    private fun qualifierLength(rest: List<String>, kind: Kind): Int {
        var i = 0
        var sawParagraph = false
        // Greedy scan that stops at the first token no rule accepts. For example, ["Rev", "D",
        // "Inspect"] returns 2, and "Inspect" begins the description.
        while (i < rest.size) {
            val t = rest[i]
            val lower = t.lowercase()
            when {
                lower in PARAGRAPH_WORDS -> {
                    sawParagraph = true; i++
                }
                // Part forms such as "3.1" or "(a)" count only after a paragraph word has been
                // seen.
                sawParagraph && PARAGRAPH_PART_RE.matches(t) -> i++
                kind != Kind.SB -> return i // AD doesn't absorb anything else

                // Only SB reaches here.
                lower in SB_QUALIFIER_WORDS -> i++
                lower in SB_QUALIFIER_TOKENS -> i++
                SB_PART_RE.matches(t) -> i++
                else -> return i
            }
        }
        return i
    }
}
