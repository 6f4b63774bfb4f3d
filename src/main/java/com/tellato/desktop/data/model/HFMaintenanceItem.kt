/*
 * Holds one tracked maintenance item as a serializable record, mapping snake_case wire names onto
 * camelCase properties, with defaults for fields that may be absent. Two derived properties format
 * it for display: a compound interval label built from whichever interval clocks are set, and a
 * title prefixed by the component. A shared helper formats hour values, dropping the decimal point
 * for whole numbers.
 */
package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A maintenance item tracked for a plane, either recurring or one-time. */
@Serializable
data class HFMaintenanceItem(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("plane_id") val planeId: String,
    val title: String,
    val component: String = "",
    @SerialName("interval_months") val intervalMonths: Int? = null,
    @SerialName("interval_hours") val intervalHours: Double? = null,
    @SerialName("interval_cycles") val intervalCycles: Int? = null,
    @SerialName("last_done_on") val lastDoneOn: String? = null,
    @SerialName("last_done_hours") val lastDoneHours: Double? = null,
    @SerialName("last_done_cycles") val lastDoneCycles: Int? = null,
    @SerialName("due_on") val dueOn: String? = null,
    val notes: String = "",
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("created_by_user_name") val createdByUserName: String? = null,
    @SerialName("interval_days") val intervalDays: Int? = null,
    val kind: String = "other",
    @SerialName("task_code") val taskCode: String? = null,
    @SerialName("ata_chapter") val ataChapter: String? = null,
    @SerialName("ad_number") val adNumber: String? = null,
    @SerialName("sb_number") val sbNumber: String? = null,
    @SerialName("vendor_category") val vendorCategory: String? = null,
    @SerialName("amm_refs") val ammRefs: List<String> = emptyList(),
    @SerialName("part_number") val partNumber: String? = null,
    @SerialName("serial_number") val serialNumber: String? = null,
    @SerialName("import_key") val importKey: String? = null,
    @SerialName("imported_notes") val importedNotes: String? = null,
) {
    /** Human-readable compound interval, e.g. "12 Month / 100 Hour", or "One time" when none is set. */
    val intervalLabel: String
        get() {
            // Parts always come out in the order months, days, hours, cycles; for example 12
            // months and 100.0 hours give "12 Month / 100 Hour".
            val parts = buildList {
                intervalMonths?.let { add("$it Month") }
                intervalDays?.let { add("$it Day") }
                // trimNum turns 100.0 into "100" but 12.5 into "12.5".
                intervalHours?.let { add("${trimNum(it)} Hour") }
                intervalCycles?.let { add("$it Cycle") }
            }
            // With no interval set the list is empty and joins to an empty string, which ifBlank
            // replaces with "One time".
            return parts.joinToString(" / ").ifBlank { "One time" }
        }

    // A blank component is dropped so only the title shows; component "Engine" with title "Oil
    // change" gives "Engine — Oil change".
    val displayTitle: String get() = listOfNotNull(component.takeIf { it.isNotBlank() }, title).joinToString(" — ")
}

/** Whole numbers without a decimal point, anything else to one decimal place. */
internal fun trimNum(v: Double): String = if (v == kotlin.math.floor(v)) v.toInt().toString() else "%.1f".format(v)
