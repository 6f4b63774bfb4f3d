package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Private at top level, so only this file can use or decode into it.
 */
@Serializable
private data class IdOnly(val id: String)
