/*
 * Serializable data holder with four optional fields that each default to null.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when any of these keys is missing.
 */
@Serializable
data class HFGroundedSection(
    val reference_id: String? = null,
    val reference_code: String? = null,
    val manual: String? = null,
    val page: Int? = null,
)
