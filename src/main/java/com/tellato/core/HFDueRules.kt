package com.tellato.core

/**
 * The rules of a due-list import: which What's Due kind an item is, the import key that finds it
 * again on the next import, and that a last-done reading never moves backwards.
 *
 * An import key is "CODE#component[#POSITION]"; items that share one get "|pn:<part number>" or
 * "|<disambiguator>" after it, and [baseKey] takes that off again.
 */
object HFDueRules {

    /** The task-code kinds of TaskCodeClassifier, by the same names. */
    enum class CodeKind {
        ATA, AD, SB, UNKNOWN;

        companion object {
            fun fromName(name: String): CodeKind = entries.firstOrNull { it.name == name } ?: UNKNOWN
        }
    }

    /** [kind] is one of the kinds What's Due filters by ("ata", "ad", "sb", "inspection_package",
     *  "recurring_check", "component_life_limit", "awl") or "other". */
    data class Category(
        val kind: String,
        val taskCode: String?,
        val ataChapter: String?,
        val adNumber: String?,
        val sbNumber: String?,
    )

    private val AD_NUMBER = Regex("""\b(?:19|20)\d{2}-\d{2}-\d{2}\b""")
    private val AWL = Regex("""\bAWL\b|AIRWORTHINESS LIMIT""", RegexOption.IGNORE_CASE)
    private val LIFE_LIMIT = Regex("""LIFE[\s-]*LIMIT|\bLLP\b|\bRETIRE|\bOVERHAUL\b|\bTBO\b""", RegexOption.IGNORE_CASE)
    private val PACKAGE = Regex("""\bANNUAL\b|\bPHASE\s*[1-4]\b|\b(?:50|100|200)\s*-?\s*(?:HR|HRS|HOUR)\b""", RegexOption.IGNORE_CASE)

    /** Lower-cased letters and digits only: "P/N 123-A" and "pn123a" read the same. */
    fun norm(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

    fun categorize(
        kind: CodeKind,
        ataCode: String,
        vendorCategory: String?,
        description: String,
        refs: List<String>,
        seqChapter: String?,
    ): Category {
        val text = listOfNotNull(vendorCategory, description).joinToString(" ")
        return when (kind) {
            CodeKind.AD -> Category("ad", ataCode, seqChapter, ataCode, null)
            CodeKind.SB -> Category("sb", ataCode, seqChapter, null, ataCode)
            else -> {
                val chapter = if (kind == CodeKind.ATA) ataCode.take(2).takeIf { c -> c.all(Char::isDigit) } else seqChapter
                val ad = if (kind == CodeKind.UNKNOWN) (refs + text).firstNotNullOfOrNull { AD_NUMBER.find(it)?.value } else null
                val what = when {
                    ad != null -> "ad"
                    AWL.containsMatchIn(text) -> "awl"
                    LIFE_LIMIT.containsMatchIn(text) -> "component_life_limit"
                    PACKAGE.containsMatchIn(text) -> "inspection_package"
                    chapter == "05" -> "recurring_check"
                    kind == CodeKind.ATA -> "ata"
                    else -> "other"
                }
                Category(what, ataCode.takeIf { kind == CodeKind.ATA } ?: refs.firstOrNull(), chapter, ad, null)
            }
        }
    }

    fun importKey(ataCode: String, component: String, position: String?): String =
        listOfNotNull(ataCode.trim().uppercase(), component.trim().lowercase(), position?.trim()?.uppercase()?.takeIf { it.isNotEmpty() })
            .joinToString("#")

    /** What tells apart items of one code and component: their description, normalized. */
    fun disambiguatorOf(desc: String?): String = norm(desc.orEmpty()).take(60)

    /**
     * The final key of each draft: its own key when no other draft has it; otherwise with its part
     * number or, failing that, its disambiguator appended. A draft whose key is still taken by an
     * earlier one gets null (the same item twice on the list).
     */
    fun disambiguate(importKeys: List<String>, partNumbers: List<String?>, disambiguators: List<String>): List<String?> {
        val shared = importKeys.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        val taken = HashSet<String>()
        return importKeys.mapIndexed { i, k ->
            val key = when {
                k !in shared -> k
                !partNumbers[i].isNullOrBlank() -> "$k|pn:${norm(partNumbers[i]!!)}"
                disambiguators[i].isNotEmpty() -> "$k|${disambiguators[i]}"
                else -> k
            }
            key.takeIf { taken.add(it) }
        }
    }

    fun baseKey(key: String): String = key.substringBefore('|')

    /** The later of two ISO dates; null only when both are. */
    fun neverBackwards(stored: String?, incoming: String?): String? = listOfNotNull(stored, incoming).maxOrNull()

    fun neverBackwards(stored: Double?, incoming: Double?): Double? = listOfNotNull(stored, incoming).maxOrNull()

    fun neverBackwards(stored: Int?, incoming: Int?): Int? = listOfNotNull(stored, incoming).maxOrNull()
}
