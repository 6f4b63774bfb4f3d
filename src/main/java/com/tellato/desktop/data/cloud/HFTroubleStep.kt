package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * A single step in a troubleshooting procedure.
 */
@Serializable
data class HFTroubleStep(
    val id: String = "",
    val kind: String = "action",
    val text: String = "",
    val n: Int? = null,
    val citation: String? = null,
    val manual_name: String? = null,
    val page: Int? = null,
    val reference_id: String? = null,
    val yes: String? = null,
    val no: String? = null,
    val next: String? = null,
    val synthetic: Boolean? = null,
    val repeat_from: String? = null,
    val extract: String? = null,
    val extract_truncated: Boolean? = null,
    val verify: Boolean? = null,
    val unverified_values: List<String>? = null,
    val verify_page: Int? = null,
    val verify_note: String? = null,
)
