package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An aircraft of the shop (table hf_aircraft). Component times are kept as entered text. */
@Serializable
data class HFPlane(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("tail_number") val tailNumber: String,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("outline_hex") val outlineHex: String? = null,
    @SerialName("aircraft_type") val aircraftType: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    @SerialName("current_hours") val currentHours: Double? = null,
    @SerialName("current_cycles") val currentCycles: Int? = null,
    @SerialName("times_as_of") val timesAsOf: String? = null,
    @SerialName("engine1_hours") val engine1Hours: String? = null,
    @SerialName("engine1_cycles") val engine1Cycles: String? = null,
    @SerialName("engine2_hours") val engine2Hours: String? = null,
    @SerialName("engine2_cycles") val engine2Cycles: String? = null,
    @SerialName("engine3_hours") val engine3Hours: String? = null,
    @SerialName("engine3_cycles") val engine3Cycles: String? = null,
    @SerialName("prop1_hours") val prop1Hours: String? = null,
    @SerialName("prop2_hours") val prop2Hours: String? = null,
    @SerialName("apu_hours") val apuHours: String? = null,
    @SerialName("apu_cycles") val apuCycles: String? = null,
    val hobbs: String? = null,
    val tach: String? = null,
    @SerialName("serial_number") val serialNumber: String? = null,
    val year: String? = null,
    @SerialName("registered_owner") val registeredOwner: String? = null,
    @SerialName("engine_model") val engineModel: String? = null,
    @SerialName("prop_model") val propModel: String? = null,
    /** ISO dates of the visit: when the plane comes in and when it is due out. */
    @SerialName("arrival_date") val arrivalDate: String? = null,
    @SerialName("deadline_date") val deadlineDate: String? = null,
    @SerialName("incoming_inspection") val incomingInspection: String? = null,
    @SerialName("is_archived") val isArchived: Boolean = false,
    @SerialName("scheduled_maintenance") val scheduledMaintenance: List<HFScheduledMaintItem> = emptyList(),
)
