package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogAttachmentKind
import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.LogbookExtras

/** Uploads one picked file as an attachment on the entry, using the currently selected attachment kind. */
internal suspend fun attachPickedFile(
    orgId: String,
    entry: HFLogbookEntry,
    bytes: ByteArray,
    name: String,
    contentType: String,
    actorId: String,
    actorName: String,
    attachKind: MutableState<HFLogAttachmentKind>,
): String? = LogbookExtras.attach(orgId, entry.id, bytes, name, contentType, attachKind.value, actorId, actorName)
