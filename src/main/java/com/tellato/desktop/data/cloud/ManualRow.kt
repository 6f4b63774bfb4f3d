/*
 * Holds one manual's metadata as a serializable row; each property name is used as its encoded key
 * unchanged, so renaming a property changes the encoded key.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name keeps the descriptor name fixed if this class is moved or renamed.
 * Nullable properties have no defaults, so every one must still be supplied.
 */
@Serializable
@SerialName("com.tellato.desktop.data.cloud.ManualImporter.insertManualRow.ManualRow")
internal data class ManualRow(
    val id: String,
    val org_id: String,
    val plane_id: String?,
    val plane_tail_number: String?,
    val title: String,
    val file_name: String,
    val source_type: String,
    val storage_path: String?,
    val storage_bucket: String?,
    val kind: String,
    val revision_label: String?,
    val imported_by_user_id: String?,
    val imported_by_user_name: String?,
    val file_sha256: String?,
)
