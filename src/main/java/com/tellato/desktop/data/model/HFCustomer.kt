package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A customer of the shop (table hf_customers). */
@Serializable
data class HFCustomer(
    val id: String,
    @SerialName("org_id") val orgId: String,
    val name: String,
)
