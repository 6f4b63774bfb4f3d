/*
 * Serializable record of an optional start string plus HFTroubleStep entries, defaulting to empty.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class HFTroubleProcedure(
    val start: String? = null,
    val steps: List<HFTroubleStep> = emptyList(),
)
