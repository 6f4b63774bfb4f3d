/*
 * Validates an HFPartRelease in a fixed order (part number, then a document number or a
 * no-document reason as its doc type demands, then dates, then quantity) and returns the first
 * failing rule's translated message, or null when every check passes.
 */
package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t

import java.time.LocalDate

/**
 * Checks a part release's required fields, dates and quantity. Returns the
 * message to show the user, or null if it is valid.
 */
fun releaseValidationError(r: HFPartRelease): String? {
    // Null, empty and whitespace-only strings all count as blank.
    fun blank(s: String?): Boolean = s?.trim()?.takeIf { it.isNotEmpty() } == null

    if (blank(r.partNumber)) return t("A release needs a part number.")

    if (r.docType.requiresDocNumber && blank(r.docNumber))
        return t(
            "A %s has to carry its number — without it the record can't be found again, " +
                "which is the only thing it exists for.",
            r.docType.label,
        )

    if (r.docType.requiresReason && blank(r.noDocReason))
        return t(
            "Say why this part needs no release document. An exception with no reason is refused.",
        )

    val dates = listOf(
        t("Issued") to r.issuedOn,
        t("Shelf life expires") to r.shelfLifeExpiresOn,
        t("Cure date") to r.cureDate,
    )
    dates.forEach { (label, value) ->
        val d = value?.trim() ?: ""
        // A missing or blank date is allowed; only a non-empty value that LocalDate.parse rejects
        // as ISO format fails.
        if (d.isNotEmpty() && runCatching { LocalDate.parse(d) }.isFailure)
            return t("%s isn't a date — use YYYY-MM-DD.", label)
    }

    if (r.quantity <= 0.0) return t("Quantity has to be more than zero.")

    return null
}
