/*
 * Holds one calendar event row for kotlinx.serialization. SerialName maps each snake_case column
 * to its field, and the defaults fill in any column that is absent. startDate takes startIso to a
 * local day through hfLocalDay.
 */
package com.tellato.core.model

import com.tellato.core.hfLocalDay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.LocalDate

/** A shop calendar event (table hf_calendar_events); times are ISO text. */
@Serializable
data class HFCalendarEvent(
    val id: String,
    @SerialName("org_id") val orgId: String,
    val title: String,
    val description: String = "",
    @SerialName("start_iso") val startIso: String,
    @SerialName("end_iso") val endIso: String,
    @SerialName("all_day") val allDay: Boolean = false,
    @SerialName("event_type") val eventType: String = "general",
    @SerialName("created_by") val createdBy: String = "",
    @SerialName("task_id") val taskId: String? = null,
    @SerialName("trip135_label") val trip135label: String = "",
    val destination: String = "",
    val tail: String = "",
    @SerialName("building_id") val buildingId: String = "",
    @SerialName("equipment_id") val equipmentId: String = "",
    @SerialName("eligible_assignees") val eligibleAssignees: List<String> = emptyList(),
) {
    /**
     * Recomputed on every read, so it follows the device's current time zone. It is null when
     * startIso parses neither as an offset timestamp nor as a plain ISO date.
     */
    val startDate: LocalDate? get() = hfLocalDay(startIso)
}
