/*
 * Asks PartReleaseCloud to accept one release in the actor's name, stamping it with the current
 * UTC time as an ISO-8601 string.
 */
package com.tellato.desktop.ui.receiving

import com.tellato.desktop.data.cloud.HFPartRelease
import com.tellato.desktop.data.cloud.PartReleaseCloud
import java.time.Instant

class AcceptMessage(
    private val release: HFPartRelease,
    private val actorId: String,
    private val actorName: String
) {
    /**
     * AcceptAndReload reloads the list only when this returns null.
     */
    suspend operator fun invoke(): String? =
        PartReleaseCloud.accept(
            release,
            actorId,
            actorName,
            Instant.now().toString()
        )
}
