/*
 * Fetches an attachment's signed URL on the IO dispatcher, then opens it with the desktop's
 * default browser. Any failure sets the same translated note.
 */
package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogAttachment
import com.tellato.desktop.i18n.t
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun openDocument(scope: CoroutineScope, att: HFLogAttachment, note: MutableState<String?>) {
    scope.launch {
        val url = withContext(Dispatchers.IO) { loadSignedUrl(att) }
        if (url == null) {
            // A null URL is reported here without any attempt to browse.
            note.value = t("Couldn't open that document.")
        } else {
            // A browse failure gets the same note as a missing URL.
            runCatching { Desktop.getDesktop().browse(URI(url)) }
                .onFailure { note.value = t("Couldn't open that document.") }
        }
    }
}
