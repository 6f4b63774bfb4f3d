package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A member's pay settings (table hf_employee_pay); paySchedule weekly, biweekly, monthly or daily. */
@Serializable
data class HFEmployeePay(
    @SerialName("user_id") val userId: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("pay_schedule") val paySchedule: String? = null,
    @SerialName("pay_anchor_date") val payAnchorDate: String? = null,
    @SerialName("hourly_rate_cents") val hourlyRateCents: Long? = null,
)
