package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/** Wire DTO for the attachment table.
 *  One attachment row = one file an entry owns; the row stores the file's path and
 *  metadata, not the bytes themselves. */

@Serializable
data class LogAttachmentRow(
    val id: String,
    val entry_id: String,
    val file_path: String,
    val file_name: String,
    val content_type: String? = null,
    val byte_size: Long? = null,
    val kind: String? = null,
    val caption: String? = null,
    val uploaded_at: String? = null,
    val uploaded_by_name: String? = null,
) {
    /**
     * Copies each snake_case wire field onto the camelCase model one to one. Only kind is
     * converted, through HFLogAttachmentKind.from; the other optional fields pass null through
     * unchanged.
     */
    fun toModel() = HFLogAttachment(
        id = id, entryId = entry_id, filePath = file_path, fileName = file_name,
        contentType = content_type, byteSize = byte_size,
        kind = HFLogAttachmentKind.from(kind), caption = caption,
        uploadedAt = uploaded_at, uploadedByName = uploaded_by_name,
    )
}
