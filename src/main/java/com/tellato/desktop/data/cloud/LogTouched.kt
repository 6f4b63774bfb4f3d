/*
 * Holds a single id string that kotlinx.serialization can encode and decode.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
internal data class LogTouched(
    val id: String
)
