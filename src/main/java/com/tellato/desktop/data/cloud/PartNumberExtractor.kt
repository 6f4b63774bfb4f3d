/*
 * Scans free text for tokens that look like part numbers and returns each distinct accepted one in
 * the order it first appears.
 */
package com.tellato.desktop.data.cloud

/** Pull likely part numbers out of free text. */
object PartNumberExtractor {
    fun codes(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        // The linked set drops repeated tokens but keeps their first-appearance order.
        val seen = LinkedHashSet<String>()
        for (match in PartNumberRules.TOKEN.findAll(text)) {
            val token = match.value
            if (PartNumberRules.isFreeTextPartNumber(token)) {
                seen.add(token)
            }
            // Stops once 80 distinct codes are collected, because repeated tokens do not grow the
            // set.
            if (seen.size >= 80) break
        }
        return seen.toList()
    }
}
