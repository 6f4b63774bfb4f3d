/*
 * Holds one troubleshooting cause decoded with kotlinx.serialization, with its check, manual
 * citation and verification fields, and derives a typed state from the raw outcome text.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that omits a field still decodes.
 */
@Serializable
data class HFTroubleCause(
    val n: Int? = null,
    val cause: String = "",
    val check: String? = null,
    val citation: String? = null,
    val manual_name: String? = null,
    val page: Int? = null,
    val reference_id: String? = null,
    val extract: String? = null,
    val extract_truncated: Boolean? = null,
    val outcome: String? = null,
    val note: String? = null,
    val by: String? = null,
    val step_id: String? = null,
    val verify: Boolean? = null,
    val unverified_values: List<String>? = null,
) {
    /**
     * Recomputed on each read and has no backing field, so it tracks outcome and is not
     * serialized.
     */
    val state: HFCauseOutcome get() = HFCauseOutcome.from(outcome)
}
