package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reference count for a single manual id.
 */
@Serializable
internal data class CountRow(
    @SerialName("manual_id") val manualId: String? = null,
    @SerialName("ref_count") val refCount: Int = 0,
)
