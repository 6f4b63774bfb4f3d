/*
 * Turns Ktor's sent-byte counts into uploading-stage ImportProgress updates carrying a whole
 * percent and a KB message.
 */
package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import io.ktor.client.content.ProgressListener

/** Reports upload progress while Ktor writes the request body. */
internal class UploadProgressListener(
    private val onProgress: (ImportProgress) -> Unit,
    private val totalKb: Long,
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // An unknown or zero length reports 0 percent and avoids dividing by zero; 512000 of
        // 1024000 bytes gives 50.
        val pct = if ((contentLength ?: 0L) > 0L) {
            (bytesSentTotal * 100 / contentLength!!).toInt()
        } else {
            0
        }
        // Sent bytes are floored to whole KB and shown beside the caller-supplied totalKb.
        onProgress(
            ImportProgress(
                "uploading",
                pct,
                100,
                t("Uploading %1\$s KB of %2\$s KB…", bytesSentTotal / 1024, totalKb),
            ),
        )
    }
}
