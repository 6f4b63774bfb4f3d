/*
 * Asks LogbookCloud to delete a draft entry and returns its nullable message unchanged.
 */
package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.LogbookCloud

internal suspend fun deleteDraft(e: HFLogbookEntry): String? {
    return LogbookCloud.deleteDraft(e)
}
