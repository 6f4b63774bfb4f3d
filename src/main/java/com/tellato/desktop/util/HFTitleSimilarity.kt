package com.tellato.desktop.util

import java.util.Locale

/**
 * Deterministic title-similarity matcher. Pure Kotlin, no external
 * dependencies, idempotent and stateless.
 *
 * Algorithm:
 *   1. Lowercase, strip punctuation
 *   2. Tokenize on whitespace
 *   3. Remove stop-words (a, the, of, and, or, on, for, in, etc.)
 *   4. Apply domain-specific stemming for aviation MX vocabulary
 *      (inspect/inspection/inspections -> inspect; repair/repairing/repaired -> repair)
 *   5. Compare via Jaccard token similarity (intersection / union)
 */
object HFTitleSimilarity {

    /**
     * Lowercased, stemmed word tokens as a set, so that token order
     * and repetition don't affect similarity scoring.
     */
    fun tokenize(title: String): Set<String> {
        // Punctuation becomes a space rather than being deleted, so "A.B" yields two tokens, while
        // '/' and '-' are kept so "o-ring" stays one token. Letters outside a-z also become
        // spaces. The length filter drops single letters and the empty string left by leading
        // whitespace.
        return title.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9\\s/-]"), " ")
            .split(Regex("\\s+"))
            .filter { it.length >= 2 && it !in STOP_WORDS }
            .map(::stem)
            .toSet()
    }

    /** Simple stemmer for aviation MX vocabulary. Not a general English
     *  stemmer; tuned to specific maintenance verb families. */
    private fun stem(word: String): String {
        // Mapped words return their family root directly and skip the suffix rules below.
        STEM_MAP[word]?.let { return it }
        // General suffix rules as a fallback. Minimum stem length 4.
        if (word.length >= 7 && word.endsWith("ing"))  return word.dropLast(3)
        if (word.length >= 6 && word.endsWith("ed"))   return word.dropLast(2)
        // Only one suffix rule applies per word, e.g. "leaking" -> "leak", "sealed" -> "seal",
        // "bolts" -> "bolt". The "ss" guard keeps words like "glass".
        if (word.length >= 5 && word.endsWith("s") && !word.endsWith("ss")) return word.dropLast(1)
        return word
    }

    /**
     * Jaccard similarity (intersection over union) of two titles' token sets.
     * Returns 0.0..1.0. Empty / non-overlapping inputs return 0.0.
     */
    fun score(a: String, b: String): Double {
        val ta = tokenize(a)
        val tb = tokenize(b)
        // This also avoids 0/0 when both titles reduce to no tokens.
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val intersection = ta.intersect(tb).size
        val union = ta.union(tb).size
        // Example: {replace, tire} vs {replace, tire, main} gives 2/3 ≈ 0.67, which is above
        // MATCH_THRESHOLD.
        return intersection.toDouble() / union.toDouble()
    }

    /** Default match threshold. */
    const val MATCH_THRESHOLD: Double = 0.6

    /**
     * Stop words are filtered before stemming, so a stemmed token is never checked against this
     * set.
     */
    private val STOP_WORDS = setOf(
        "a", "an", "the", "of", "and", "or", "on", "off", "for", "to", "in",
        "at", "by", "with", "is", "was", "be",
    )

    /**
     * Keys must be lowercase, since tokens are lowercased before lookup.
     */
    private val STEM_MAP = mapOf(
        "inspect" to "inspect", "inspecting" to "inspect", "inspection" to "inspect",
        "inspections" to "inspect", "inspected" to "inspect",
        "replace" to "replace", "replacing" to "replace", "replacement" to "replace",
        "replacements" to "replace", "replaced" to "replace",
        "install" to "install", "installing" to "install", "installation" to "install",
        "installations" to "install", "installed" to "install",
        "adjust" to "adjust", "adjusting" to "adjust", "adjustment" to "adjust",
        "adjustments" to "adjust", "adjusted" to "adjust",
        "check" to "check", "checking" to "check", "checked" to "check", "checks" to "check",
        "service" to "service", "servicing" to "service", "serviced" to "service", "services" to "service",
        "repair" to "repair", "repairing" to "repair", "repaired" to "repair", "repairs" to "repair",
        "remove" to "remove", "removing" to "remove", "removal" to "remove", "removed" to "remove",
        "test" to "test", "testing" to "test", "tested" to "test", "tests" to "test",
        "indicate" to "indicate", "indicating" to "indicate", "indication" to "indicate",
        "indicator" to "indicate",
        "calibrate" to "calibrate", "calibrating" to "calibrate", "calibration" to "calibrate",
        "clean" to "clean", "cleaning" to "clean", "cleaned" to "clean",
        "lubricate" to "lubricate", "lubricating" to "lubricate", "lubrication" to "lubricate",
        "torque" to "torque", "torquing" to "torque", "torqued" to "torque",
    )
}
