package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * The id of a row a write touched.
 */
@Serializable
internal data class IdRow(val id: String)
