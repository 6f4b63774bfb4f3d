package com.tellato.desktop.data

import com.tellato.core.model.HFWorkLog

/**
 * Extracts ATA, reference and part-number tokens from a work log's title, details,
 * reference code and source ATA code.
 */
object WorkLogAutoLink {

    private val ataRegex = Regex("\\b\\d{2}-\\d{2}(?:-\\d{2})?\\b")
    private val hfRefRegex = Regex("\\b(?:AF|EN|PR|AV|LG|IN|DOC)-\\d{2}\\b")
    /**
     * Needs a leading capital, two or more more characters, a hyphen, then three or more, e.g.
     * "PN1-AB-7"; lowercase text never matches.
     */
    private val partRegex = Regex("\\b[A-Z][A-Z0-9]{2,}-[A-Z0-9\\-]{3,}\\b")

    fun extractTokens(workLog: HFWorkLog): List<String> {
        val sourceText = buildString {
            append(workLog.title)
            append(' ')
            append(workLog.details)
            append(' ')
            // Null fields add nothing, and the separating spaces keep tokens from joining across
            // fields.
            append(workLog.referenceCode ?: "")
            append(' ')
            append(workLog.sourceAtaCode ?: "")
        }

        // Duplicates collapse, keeping first-found order: ATA codes, then references, then part
        // numbers.
        val tokens = buildSet {
            ataRegex.findAll(sourceText).forEach { add(it.value.uppercase()) }
            hfRefRegex.findAll(sourceText).forEach { add(it.value.uppercase()) }
            partRegex.findAll(sourceText).forEach { add(it.value.uppercase()) }
        }

        // A non-blank source ATA code goes first, without duplicating it.
        val ordered = workLog.sourceAtaCode?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
        // A source code is placed first even if it fits no pattern.
        return if (ordered != null) {
            (linkedSetOf(ordered) + tokens).toList()
        } else {
            tokens.toList()
        }
    }
}
