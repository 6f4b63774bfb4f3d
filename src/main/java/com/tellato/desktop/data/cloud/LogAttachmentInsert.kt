package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/** Insert DTO for a log entry attachment. */
@Serializable
internal data class LogAttachmentInsert(
    val org_id: String,
    val entry_id: String,
    val file_path: String,
    val file_name: String,
    val content_type: String?,
    val byte_size: Long,
    val kind: String,
    val caption: String?,
    val uploaded_by_user_id: String?,
    val uploaded_by_name: String?,
)
