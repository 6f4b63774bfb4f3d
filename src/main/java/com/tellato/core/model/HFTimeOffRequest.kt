/*
 * Holds one time-off request row for kotlinx.serialization. reviewedAt and requestedAt are
 * numbers, while startIso and endIso are ISO text. startDate turns startIso into a local day.
 */
package com.tellato.core.model

import com.tellato.core.hfLocalDay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.LocalDate

/** A time-off request (table hf_time_off_requests); status pending, approved or denied. */
@Serializable
data class HFTimeOffRequest(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("requester_id") val requesterId: String,
    @SerialName("requester_name") val requesterName: String,
    @SerialName("requester_auth_user_id") val requesterAuthUserId: String? = null,
    @SerialName("start_iso") val startIso: String,
    @SerialName("end_iso") val endIso: String,
    val reason: String = "",
    val status: String = "pending",
    @SerialName("reviewed_by") val reviewedBy: String? = null,
    @SerialName("reviewed_at") val reviewedAt: Long? = null,
    @SerialName("requested_at") val requestedAt: Long = 0,
) {
    /**
     * Works as HFCalendarEvent.startDate does: it is recomputed on each read in the system time
     * zone and is null on text that does not parse.
     */
    val startDate: LocalDate? get() = hfLocalDay(startIso)
}
