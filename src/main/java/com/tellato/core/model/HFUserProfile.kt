package com.tellato.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A member of the shop (table hf_user_profiles); role is admin, lead_tech or tech. */
@Serializable
data class HFUserProfile(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("auth_user_id") val authUserId: String? = null,
    val email: String? = null,
    @SerialName("display_name") val displayName: String,
    val role: String = "tech",
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("cert_number") val certNumber: String? = null,
    @SerialName("cert_type") val certType: String? = null,
    @SerialName("can_sign") val canSign: Boolean = false,
    @SerialName("can_sign_inspection") val canSignInspection: Boolean = false,
)

/** The id that the user's own rows (shifts, time entries, assignments) carry: the sign-in account. */
val HFUserProfile.accountId: String? get() = authUserId
