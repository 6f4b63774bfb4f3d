/*
 * Serializable record holding a required reference_id plus an optional page range, title, source
 * name and code for a reference.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name fixes how this type is identified in serialized data, independent of
 * its Kotlin name.
 */
@Serializable
@SerialName("com.tellato.desktop.data.cloud.HFCloudSyncService.linkWorkLogToReference.Patch")
data class Patch(
    val reference_id: String,
    val manual_page_start: Int?,
    val manual_page_end: Int?,
    val reference_title: String?,
    val manual_source_name: String?,
    val reference_code: String?,
)
