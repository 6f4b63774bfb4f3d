/*
 * Fetches a manual's PDF through the cache, then points the viewer at the file and starting page
 * and shows it.
 */
package com.tellato.desktop.ui.worklogs

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFManual
import com.tellato.desktop.data.cloud.ManualCache
import java.io.File
import kotlin.ranges.coerceAtLeast

/** Download the manual PDF into the local cache and open the in-app viewer. */
internal suspend fun loadManualPdf(
    manual: HFManual,
    pageStart: Int?,
    pdfFile: MutableState<File?>,
    initialPage: MutableState<Int>,
    showManual: MutableState<Boolean>,
    pdfLoading: MutableState<Boolean>,
) {
    // If the download fails, only the loading flag is cleared.
    val file = runCatching { ManualCache.downloadForDesktop(manual) }.getOrElse {
        pdfLoading.value = false; return
    }
    runCatching {
        pdfFile.value = file
        // Converts the one-based page to zero-based: 5 becomes 4, and null or 0 become 0.
        initialPage.value = ((pageStart ?: 1) - 1).coerceAtLeast(0)
        showManual.value = true
    }
    pdfLoading.value = false
}
