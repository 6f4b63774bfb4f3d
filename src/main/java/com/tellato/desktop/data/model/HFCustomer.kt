package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A customer of the shop (table hf_customers); one imported from QuickBooks carries its QuickBooks id. */
@Serializable
data class HFCustomer(
    val id: String,
    @SerialName("org_id") val orgId: String,
    val name: String,
    @SerialName("qbo_customer_id") val qboCustomerId: String? = null,
    val email: String? = null,
    @SerialName("billing_address") val billingAddress: String? = null,
)
