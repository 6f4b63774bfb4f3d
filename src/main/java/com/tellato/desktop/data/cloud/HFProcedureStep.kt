/*
 * Holds one procedure step for kotlinx.serialization; every property has a default, so JSON that
 * omits any key still decodes.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class HFProcedureStep(
    val n: Int? = null,
    val what: String = "",
    val citation: String? = null,
    val manual_name: String? = null,
    val page: Int? = null,
    val reference_id: String? = null,
    val extract: String? = null,
    val extract_truncated: Boolean? = null,
    val verify: Boolean? = null,
    val unverified_values: List<String>? = null,
    val verify_page: Int? = null,
    val verify_note: String? = null,
)
