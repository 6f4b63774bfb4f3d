package com.tellato.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One time entry as the hours-anomalies edge function reads it. */
@Serializable
data class HoursAnomalyEntry(
    val id: String,
    @SerialName("user_name") val userName: String,
    @SerialName("entry_date") val entryDate: String,
    @SerialName("minutes_worked") val minutesWorked: Int,
    val notes: String,
)

/** Something odd in the entries sent (kind over_12h, at_cap or duplicate), with the entries it concerns. */
@Serializable
data class HoursFlag(
    val kind: String,
    @SerialName("user_name") val userName: String,
    @SerialName("entry_date") val entryDate: String,
    @SerialName("entry_ids") val entryIds: List<String>,
    val message: String,
)
