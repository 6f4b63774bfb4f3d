/*
 * Serializable record with snake_case keys; every field defaults to null, so missing keys still
 * decode.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class HFGapPage(
    val reference_id: String? = null,
    val reference_code: String? = null,
    val manual: String? = null,
    val page: Int? = null,
    val why: String? = null,
)
