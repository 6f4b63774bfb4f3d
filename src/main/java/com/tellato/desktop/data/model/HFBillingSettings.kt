package com.tellato.desktop.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-org billing defaults, keyed by `org_id`. Money in cents.
 */
@Serializable
data class HFBillingSettings(
    @SerialName("org_id") val orgId: String,
    @SerialName("default_labor_rate_cents") val defaultLaborRateCents: Long = 0,
    @SerialName("default_parts_markup_pct") val defaultPartsMarkupPct: Double = 0.0,
    @SerialName("default_terms") val defaultTerms: String = "",
    @SerialName("invoice_prefix") val invoicePrefix: String = "",
    @SerialName("updated_at") val updatedAt: String? = null
)
