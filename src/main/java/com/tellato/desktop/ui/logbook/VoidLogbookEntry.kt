package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.LogbookCloud

/**
 * Void a logbook entry with the reason typed in the form.
 */
internal suspend fun voidLogbookEntry(
    entry: HFLogbookEntry,
    voidReasonState: MutableState<String>,
): String? = LogbookCloud.void(entry, voidReasonState.value)
