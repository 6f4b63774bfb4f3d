package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * Response row carrying only a run's id, decoded from {"id":"..."}.
 */
@Serializable
internal data class RunIdRow(val id: String)
