package com.tellato.desktop.data.cloud

import java.time.LocalDate

/**
 * A release-certificate / traceability record for a part.
 */
data class HFPartRelease(
    val id: String,
    val movementId: String? = null,
    val partRequestId: String? = null,
    val workOrderId: String? = null,
    val planeId: String? = null,
    val partNumber: String,
    val description: String? = null,
    val serialNumber: String? = null,
    val lotBatch: String? = null,
    val quantity: Double = 1.0,
    val docType: HFReleaseDocType = HFReleaseDocType.FORM_8130,
    val docNumber: String? = null,
    val issuerName: String? = null,
    val issuerCertNumber: String? = null,
    val issuedOn: String? = null,
    val condition: HFPartCondition? = null,
    val shelfLifeExpiresOn: String? = null,
    val cureDate: String? = null,
    val filePath: String? = null,
    // Reason when no release document accompanies the part.
    val noDocReason: String? = null,
    // Acceptance.
    val acceptedAt: String? = null,
    val acceptedByName: String? = null,
    // Rejection.
    val rejectedAt: String? = null,
    val rejectedReason: String? = null,
    val notes: String? = null,
) {
    /** Has this record been accepted? */
    val isAccepted: Boolean get() = !acceptedAt.isNullOrBlank()

    /** Explicitly rejected? */
    val isRejected: Boolean get() = !rejectedAt.isNullOrBlank()

    /** Neither accepted nor rejected yet. */
    val isPending: Boolean get() = !isAccepted && !isRejected

    /** Past its shelf-life expiry date (today strictly after it); false if the date can't be parsed. */
    val isOutOfLife: Boolean
        get() = runCatching {
            // ISO dates only (yyyy-MM-dd). On the expiry day itself the part is still in life,
            // because isBefore is strict. A missing date counts as in life, and runCatching turns
            // a parse failure into false as well.
            shelfLifeExpiresOn?.let { LocalDate.parse(it).isBefore(LocalDate.now()) } ?: false
        }.getOrDefault(false)

    /** Short status label. */
    val statusLabel: String
        get() = when {
            // Order matters: rejection outranks everything, and expiry outranks acceptance, so an
            // accepted part past its date still shows as out of shelf life. A record with both
            // timestamps reads as rejected.
            isRejected -> "Rejected"
            isOutOfLife -> "Out of shelf life"
            isAccepted -> "Accepted"
            else -> "Awaiting inspection"
        }

    /**
     * One-line traceability summary: part number, followed by serial number,
     * release document and issuer when present.
     */
    val traceLine: String
        get() {
            val sb = StringBuilder()
            sb.append(partNumber)
            serialNumber?.takeIf { it.isNotBlank() }?.let { sb.append(" S/N $it") }
            // A doc number is printed only for types that require one, even if it is stored; e.g.
            // "P1 S/N 42" otherwise.
            if (docType.requiresDocNumber) {
                docNumber?.takeIf { it.isNotBlank() }?.let { sb.append(" per ${docType.raw} $it") }
            }
            issuerName?.takeIf { it.isNotBlank() }?.let { sb.append(" ($it)") }
            return sb.toString()
        }
}
