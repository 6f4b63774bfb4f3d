/*
 * Asks the shared store for a connect address and clears the busy flag. It then either reports
 * failure or opens the browser and tells the user to press Refresh afterwards.
 */
package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.tellato.desktop.data.SharedStore

import java.awt.Desktop
import java.net.URI

internal suspend fun connectQuickBooks(busy: MutableState<Boolean>, isError: MutableState<Boolean>, msg: MutableState<String?>) {
    val url = SharedStore.quickBooksConnectUrl()
    busy.value = false
    // A null address means no connection could be started.
    if (url == null) {
        isError.value = true; msg.value = "Couldn't start the connection."
    } else {
        // Opening the browser is best effort; the hint is shown either way.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
        isError.value = false; msg.value = "Finish in your browser, then press Refresh."
    }
}
