package com.tellato.desktop.util

/** The scheduled inspections a work card, due list or work-log title can name. */
enum class HFInspectionKind(private val pattern: Regex) {
    ANNUAL(Regex("\\bannual\\b", RegexOption.IGNORE_CASE)),
    PREBUY(Regex("\\bpre-?\\s?buy\\b", RegexOption.IGNORE_CASE)),
    PHASE(Regex("\\bphase\\s*[1-4]\\b", RegexOption.IGNORE_CASE)),
    HOUR_50(Regex("\\b50\\s*-?\\s*(hr|hrs|hour)\\b", RegexOption.IGNORE_CASE)),
    HOUR_100(Regex("\\b100\\s*-?\\s*(hr|hrs|hour)\\b", RegexOption.IGNORE_CASE)),
    HOUR_200(Regex("\\b200\\s*-?\\s*(hr|hrs|hour)\\b", RegexOption.IGNORE_CASE));

    companion object {
        /** The first inspection the text names, or null. */
        fun fromTitle(text: String): HFInspectionKind? = entries.firstOrNull { it.pattern.containsMatchIn(text) }
    }
}
