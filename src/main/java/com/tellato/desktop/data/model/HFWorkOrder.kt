/*
 * Holds one work order decoded from snake_case JSON and derives display text from it. The status
 * checks and labels compare the raw status string, so an unknown value counts as neither open nor
 * finished and is shown as-is.
 */
package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id, orgId and planeId have no defaults, so decoding fails if any of those keys is missing.
 */
@Serializable
data class HFWorkOrder(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("plane_id") val planeId: String,
    @SerialName("plane_tail_number") val planeTailNumber: String = "",
    @SerialName("customer_id") val customerId: String? = null,
    @SerialName("wo_number") val woNumber: Int? = null,
    val title: String = "",
    val description: String = "",
    val status: String = "open",
    @SerialName("opened_at") val openedAt: String? = null,
    @SerialName("promised_date") val promisedDate: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("labor_rate_cents") val laborRateCents: Long? = null,
    @SerialName("parts_markup_pct") val partsMarkupPct: Double = 0.0,
    @SerialName("authorized_amount_cents") val authorizedAmountCents: Long? = null,
    val notes: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("created_by_user_id") val createdByUserId: String? = null,
    @SerialName("created_by_user_name") val createdByUserName: String? = null,
) {
    /** e.g. "WO 41", or "WO —" when there is no number yet. */
    val label: String get() = woNumber?.let { "WO $it" } ?: "WO —"

    /**
     * "invoiced" matches none of these three checks.
     */
    val isOpen: Boolean get() = status == "open" || status == "in_progress"
    val awaitingInvoice: Boolean get() = status == "ready_to_invoice"
    val isFinished: Boolean get() = status == "closed" || status == "cancelled"

    /**
     * Unlisted codes fall through unchanged as display text.
     */
    val statusLabel: String get() = when (status) {
        "open" -> "Open"
        "in_progress" -> "In progress"
        "ready_to_invoice" -> "Ready to invoice"
        "invoiced" -> "Invoiced"
        "closed" -> "Closed"
        "cancelled" -> "Cancelled"
        else -> status
    }

    /**
     * Joins tail number, customer name and "promised <date>" in that order with " · ", skipping
     * blank or null parts; tail "N123" alone gives "N123", and all blank gives an empty string.
     */
    fun metaLine(customerName: String?): String {
        val parts = listOfNotNull(
            planeTailNumber.takeIf { it.isNotBlank() },
            customerName?.takeIf { it.isNotBlank() },
            promisedDate?.takeIf { it.isNotBlank() }?.let { "promised $it" },
        )
        return parts.joinToString(" · ")
    }
}
