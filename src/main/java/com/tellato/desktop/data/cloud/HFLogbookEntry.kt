package com.tellato.desktop.data.cloud

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * An aircraft logbook entry. It stays a draft (possibly AI-drafted from the
 * work logs in [sourceWorkLogIds]) until signed, and can be voided with a
 * reason. An entry that replaces another one references it via
 * [supersedesEntryId].
 */
data class HFLogbookEntry(
    val id: String,
    val planeId: String,
    val workOrderId: String? = null,
    val logSection: HFLogSection = HFLogSection.AIRFRAME,
    val entryType: HFLogEntryType = HFLogEntryType.MAINTENANCE,
    val customTypeLabel: String? = null,
    val entryDate: String,
    val reportedDiscrepancy: String? = null,
    val performedByName: String? = null,
    val aircraftTotalTime: Double? = null,
    val tachTime: Double? = null,
    val hobbsTime: Double? = null,
    val body: String,
    val isAirworthy: Boolean? = null,
    val discrepancies: String? = null,
    val sourceWorkLogIds: List<String> = emptyList(),
    val draftedByAI: Boolean = false,
    val signedAt: String? = null,
    val signedByName: String? = null,
    val signerCertNumber: String? = null,
    val signerCertType: String? = null,
    val repairStationNumber: String? = null,
    val supersedesEntryId: String? = null,
    val voidReason: String? = null,
    val createdByUserName: String? = null,
) {
    val isSigned: Boolean get() = !signedAt.isNullOrBlank()
    val isVoid: Boolean get() = !voidReason.isNullOrBlank()
    /**
     * Void is checked before signed, so a signed entry that has been voided reads "Void".
     */
    val statusLabel: String
        get() = if (isVoid) "Void"
        else if (isSigned) "Signed"
        else "Draft"
    /** The custom label for custom entry types when set, otherwise the type's own label. */
    val typeLabel: String
        get() = if (entryType.isCustom && !customTypeLabel.isNullOrBlank()) customTypeLabel
        else entryType.label

    /**
     * The body, preceded by the reported discrepancy when one is present so the
     * text reads as discrepancy followed by corrective action.
     */
    val renderedBody: String
        get() {
            // A whitespace-only discrepancy counts as absent.
            val d = reportedDiscrepancy?.trim()
            return if (d.isNullOrEmpty()) body else "Discrepancy: $d\n\nCorrective action: $body"
        }

    /**
     * Signer name with certificate type and number, the repair station if any,
     * and the signing time in local time; null while unsigned or without a signer name.
     */
    val signatureBlock: String?
        get() {
            if (!isSigned) return null
            // A signed entry without a signer name still yields no block.
            val who = signedByName ?: return null
            // Blank parts are dropped so a missing type or number leaves no stray space.
            val cert = listOfNotNull(signerCertType, signerCertNumber)
                .filter { it.isNotBlank() }
                .joinToString(" ")
            val station = repairStationNumber
                ?.takeIf { it.isNotBlank() }
                ?.let { "\nRepair Station $it" }
                ?: ""
            val whenRaw = signedAt
            // An unparseable timestamp is shown as stored rather than failing the whole block.
            val whenText = if (whenRaw == null) "" else runCatching {
                val instant = OffsetDateTime.parse(whenRaw)
                // The displayed time follows the machine's time zone, so the same entry can read
                // differently on different machines.
                val zoned = instant.atZoneSameInstant(ZoneId.systemDefault())
                // The fixed US locale keeps English month names and AM/PM whatever the system
                // locale is.
                val fmt = DateTimeFormatter
                    .ofPattern("MMM d, yyyy h:mm a", Locale.US)
                zoned.format(fmt)
            }.getOrElse { whenRaw }
            return "$who — $cert$station\nSigned $whenText"
        }
}
