/*
 * Carries the two values serialized to set a plane's archived flag and update time.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys serialize exactly as the property names are written, including their underscores.
 */
@Serializable
@SerialName("com.tellato.desktop.data.cloud.HFCloudSyncService.setPlaneArchived.Patch")
data class SetPlaneArchivedPatch(
    val is_archived: Boolean,
    val updated_at: String,
)
