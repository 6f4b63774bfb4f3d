/*
 * Sends one release's rejection to PartReleaseCloud with the typed reason and the current UTC time
 * as an ISO-8601 string.
 */
package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease
import com.tellato.desktop.data.cloud.PartReleaseCloud
import java.time.Instant

class RejectMessage(
    private val release: HFPartRelease,
    private val rejectReason: MutableState<String>
) {
    /**
     * Reads rejectReason when invoked, so text typed after this object was built is still sent.
     */
    suspend operator fun invoke(): String? =
        PartReleaseCloud.reject(
            release,
            rejectReason.value,
            Instant.now().toString()
        )
}
