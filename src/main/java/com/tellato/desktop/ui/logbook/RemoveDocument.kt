/*
 * Forwards attachment removal to LogbookExtras and returns its nullable result unchanged.
 */
package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFLogAttachment
import com.tellato.desktop.data.cloud.LogbookExtras

internal suspend fun removeDocument(att: HFLogAttachment): String? =
    LogbookExtras.removeAttachment(att)
