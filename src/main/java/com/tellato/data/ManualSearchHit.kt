package com.tellato.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A manual section (a row of hf_manual_references) that a search or a suggestion found. */
@Serializable
data class ManualSearchHit(
    val id: String,
    @SerialName("reference_code") val referenceCode: String? = null,
    val title: String? = null,
    @SerialName("page_start") val pageStart: Int? = null,
    @SerialName("page_end") val pageEnd: Int? = null,
    @SerialName("source_manual_name") val sourceManualName: String? = null,
    @SerialName("body_text") val bodyText: String? = null,
    @SerialName("manual_id") val manualId: String? = null,
)
