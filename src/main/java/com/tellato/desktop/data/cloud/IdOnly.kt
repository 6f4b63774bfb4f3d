package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/** The id of a row that a write touched. */
@Serializable
internal data class IdOnly(val id: String)
