package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One job's costing snapshot: tail number + arrival/deadline, hours split
 * approved/pending, then the money (labor cost, revenue, and the
 * parts/margin view).
 */
@Serializable
data class HFJobCosting(
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("tail_number") val tailNumber: String = "",
    @SerialName("aircraft_type") val aircraftType: String? = null,
    @SerialName("arrival_date") val arrivalDate: String? = null,
    @SerialName("deadline_date") val deadlineDate: String? = null,
    @SerialName("days_in_hangar") val daysInHangar: Int? = null,

    // Hours split into approved and still-pending.
    @SerialName("approved_hours") val approvedHours: Double = 0.0,
    @SerialName("pending_hours") val pendingHours: Double = 0.0,

    // Remaining hour breakdowns, money and the parts/margin view.
    // (totalHours is a computed property — approved + pending — not a wire field.)
    @SerialName("unscheduled_hours") val unscheduledHours: Double = 0.0,
    @SerialName("worklog_hours") val worklogHours: Double = 0.0,
    @SerialName("unattributed_hours") val unattributedHours: Double = 0.0,
    @SerialName("labor_cost") val laborCost: Double = 0.0,
    val revenue: Double = 0.0,
    val quoted: Double? = null,
    @SerialName("invoiced_labor") val invoicedLabor: Double = 0.0,
    @SerialName("invoiced_parts") val invoicedParts: Double = 0.0,
    @SerialName("invoiced_other") val invoicedOther: Double = 0.0,
    @SerialName("invoice_count") val invoiceCount: Int = 0,
    @SerialName("quote_count") val quoteCount: Int = 0,
    @SerialName("parts_purchased") val partsPurchased: Double = 0.0,
    @SerialName("parts_freight") val partsFreight: Double = 0.0,
    @SerialName("cores_forfeited") val coresForfeited: Double = 0.0,
    @SerialName("parts_cost") val partsCost: Double = 0.0,
    @SerialName("margin_before_parts") val marginBeforeParts: Double = 0.0,
    val margin: Double = 0.0,
    @SerialName("revenue_per_approved_hour") val revenuePerApprovedHour: Double? = null,

    @SerialName("period_start") val periodStart: String? = null,
    @SerialName("period_end") val periodEnd: String? = null,
) {
    // Only approved and pending hours are summed; unscheduled, worklog and unattributed hours are
    // left out, so totalHours need not match worklogHours. For example, 12.5 approved plus 3.0
    // pending gives 15.5. With no backing field, kotlinx.serialization neither reads nor writes
    // it, and it is recomputed on each access. When both fields are missing from the payload,
    // their 0.0 defaults make it 0.0.
    val totalHours: Double get() = approvedHours + pendingHours
}
