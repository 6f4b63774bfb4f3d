package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Costing summary for one aircraft (tail, visit): hours, labor cost, revenue,
 * invoiced amounts, parts cost and margin. Fields map to snake_case keys via
 * @SerialName, and every field has a default so missing keys decode cleanly.
 */
@Serializable
data class HFVisitCosting(
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("visit_id") val visitId: String? = null,
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("tail_number") val tailNumber: String = "",
    @SerialName("aircraft_type") val aircraftType: String? = null,
    @SerialName("customer_id") val customerId: String? = null,
    @SerialName("arrival_date") val arrivalDate: String? = null,
    @SerialName("deadline_date") val deadlineDate: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("is_open") val isOpen: Boolean? = null,
    @SerialName("has_visit") val hasVisit: Boolean = true,
    @SerialName("days_in_hangar") val daysInHangar: Int? = null,

    @SerialName("approved_hours") val approvedHours: Double = 0.0,
    @SerialName("pending_hours") val pendingHours: Double = 0.0,
    @SerialName("unscheduled_hours") val unscheduledHours: Double = 0.0,
    @SerialName("worklog_hours") val worklogHours: Double = 0.0,
    @SerialName("unattributed_hours") val unattributedHours: Double = 0.0,

    @SerialName("labor_cost") val laborCost: Double = 0.0,
    @SerialName("revenue") val revenue: Double = 0.0,
    @SerialName("quoted") val quoted: Double? = null,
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
    @SerialName("margin") val margin: Double = 0.0,
    @SerialName("revenue_per_approved_hour") val revenuePerApprovedHour: Double? = null,
) {
    /** Approved plus pending hours. */
    val totalHours: Double get() = approvedHours + pendingHours

    /** Short label for the visit's status, with the days in hangar when known. */
    val whenLabel: String get() = when {
        // Checked first, so a row without a visit reads "No arrival date" even if isOpen is true.
        // A missing has_visit key decodes as true and skips this branch.
        !hasVisit -> "No arrival date"
        // isOpen is nullable, so only an explicit true counts as open; null or false falls through
        // to "Closed". The days suffix appears only when daysInHangar is non-null: 12 gives "In
        // the shop · 12 d", null gives "In the shop".
        isOpen == true -> "In the shop" + (daysInHangar?.let { " · $it d" } ?: "")
        else -> "Closed" + (daysInHangar?.let { " · $it d" } ?: "")
    }
}
