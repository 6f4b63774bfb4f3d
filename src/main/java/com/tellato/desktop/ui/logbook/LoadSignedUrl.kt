/*
 * Fetches a signed URL for an attachment from LogbookExtras, or null.
 */
package com.tellato.desktop.ui.logbook

import com.tellato.desktop.data.cloud.HFLogAttachment
import com.tellato.desktop.data.cloud.LogbookExtras

internal suspend fun loadSignedUrl(att: HFLogAttachment): String? = LogbookExtras.signedURL(att)
