package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFManual
import com.tellato.data.ManualSearchHit
import com.tellato.desktop.ui.files.ManualWindowHost

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open the in-app viewer for this manual hit — straight to its page. Download failures just
 * skip the window.
 */
internal suspend fun openManualHit(manual: HFManual, hit: ManualSearchHit) {
    // Any download or viewer exception is swallowed, so a failure opens no window.
    runCatching {
        val file = withContext(Dispatchers.IO) { downloadManualFile(manual) }
        // Blank titles fall back to the file name.
        val title = manual.title.ifBlank { manual.fileName }
        // Hit pages are 1-based, the viewer's start index is 0-based.
        ManualWindowHost.open(file, title, (hit.pageStart ?: 1) - 1)
    }
}
