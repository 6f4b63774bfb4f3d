package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFManual
import com.tellato.desktop.data.cloud.ManualCache

import java.io.File

/**
 * Fetch a local copy of the manual through the manual cache for the in-app viewer.
 * If the download fails the caller simply doesn't open the window.
 */
internal suspend fun downloadManualFile(manual: HFManual): File =
    ManualCache.downloadForDesktop(manual)
