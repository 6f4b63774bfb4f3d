package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A receipt reimbursement asked for by a member (table hf_reimbursements). */
@Serializable
data class HFReimbursement(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("user_name") val userName: String = "",
    val description: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    val status: String = "pending",
    @SerialName("created_at") val createdAt: String? = null,
)
