package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Worked minutes filed at clock-out (table hf_time_entries). */
@Serializable
data class HFTimeEntry(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("user_name") val userName: String = "",
    @SerialName("plane_id") val planeId: String? = null,
    @SerialName("plane_tail_number") val planeTailNumber: String? = null,
    @SerialName("entry_date") val entryDate: String = "",
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("minutes_worked") val minutesWorked: Int = 0,
    val notes: String = "",
    @SerialName("work_log_id") val workLogId: String? = null,
    @SerialName("squawk_id") val squawkId: String? = null,
)
