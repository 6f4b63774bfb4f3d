/*
 * Serializable record of four optional strings, each left null when missing from decoded input.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class HFStepAnswer(
    val answer: String? = null,
    val by: String? = null,
    val by_name: String? = null,
    val at: String? = null,
)
