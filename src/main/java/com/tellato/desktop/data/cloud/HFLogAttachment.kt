package com.tellato.desktop.data.cloud

/**
 * A photo / attachment on a work-log entry: the metadata row, with the stored
 * file located at [filePath].
 */
data class HFLogAttachment(
    val id: String,
    val entryId: String,
    /** Path of the stored file. */
    val filePath: String,
    val fileName: String,
    val contentType: String? = null,
    val byteSize: Long? = null,
    val kind: HFLogAttachmentKind = HFLogAttachmentKind.OTHER,
    val caption: String? = null,
    val uploadedAt: String? = null,
    val uploadedByName: String? = null,
)
