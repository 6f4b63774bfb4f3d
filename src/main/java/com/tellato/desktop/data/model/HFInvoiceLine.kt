package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One line on an invoice.
 *
 * A line may reference its source record via [sourceType] + [sourceId].
 */
@Serializable
data class HFInvoiceLine(
    val id: String,
    @SerialName("org_id")      val orgId: String,
    @SerialName("invoice_id")  val invoiceId: String,
    val description: String = "",
    val quantity: Double = 1.0,
    @SerialName("unit_cents")   val unitCents: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    // Structured source-record reference
    @SerialName("source_type")  val sourceType: String? = null,
    @SerialName("source_id")    val sourceId: String? = null,
    @SerialName("created_at")   val createdAt: String? = null,
    @SerialName("job_key")      val jobKey: String? = null,
    @SerialName("part_number")  val partNumber: String? = null,
    val position: Int? = null,
) {
    /** Human-friendly label for the line's source type. */
    val kindLabel: String get() = when (sourceType) {
        "work_log"    -> "Work"
        "labor"       -> "Labor"
        "part"        -> "Part"
        "sched_maint" -> "Scheduled"
        "squawk"      -> "Unscheduled"
        else          -> "Line"
    }
}
