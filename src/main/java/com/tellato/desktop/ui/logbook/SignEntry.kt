package com.tellato.desktop.ui.logbook

import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.LogbookCloud
import java.time.Instant

// Signs the entry with the signer's profile details, stamped with the current time.
internal suspend fun signEntry(entry: HFLogbookEntry, me: HFUserProfile?): String? =
    LogbookCloud.sign(
        entry, me?.authUserId, me?.displayName ?: "",
        me?.certNumber, me?.certType,
        Instant.now().toString(),
    )
