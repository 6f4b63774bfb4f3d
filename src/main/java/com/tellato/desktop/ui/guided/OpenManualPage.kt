package com.tellato.desktop.ui.guided

import com.tellato.core.model.HFManual
import com.tellato.desktop.data.cloud.ManualCache
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.files.ManualWindowHost
import com.tellato.desktop.util.hfSafeMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open [manual] in the [ManualWindowHost] window and jump to 1-based [page].
 *
 * The file is loaded on the IO dispatcher via [loadManualFile] and shown under the manual's
 * title, or its file name when the title is blank. [page] is turned into a 0-based index
 * that never goes below 0.
 *
 * [onError] receives a message for any failure; the caller decides how to show it.
 */
suspend fun openManualPage(
    manual: HFManual,
    page: Int,
    onError: (String) -> Unit,
) {
    // Falls back to a generic message when the failure has no safe message to show.
    runCatching {
        // A load failure throws here, so the window is not opened and onError gets the message.
        val file = withContext(Dispatchers.IO) { loadManualFile(manual) }
        // A title of only whitespace counts as blank and uses the file name.
        val title = manual.title.ifBlank { manual.fileName }
        // Page 1 maps to index 0 and page 12 to index 11; page 0 or a negative page also opens
        // index 0.
        ManualWindowHost.open(file, title, (page - 1).coerceAtLeast(0))
    }.onFailure { onError(hfSafeMessage(it) ?: t("Couldn't open that manual.")) }
}

/** The manual's local copy for the walkthrough's manual window, as the squawk and work-log views load it. */
internal suspend fun loadManualFile(manual: HFManual): File = ManualCache.downloadForDesktop(manual)
