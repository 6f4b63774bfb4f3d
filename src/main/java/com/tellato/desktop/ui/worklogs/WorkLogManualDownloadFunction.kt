/*
 * Downloads the given manual to a local File by delegating to ManualCache.downloadForDesktop when
 * invoked.
 */
package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFManual
import com.tellato.desktop.data.cloud.ManualCache

import java.io.File

class WorkLogManualDownloadFunction(
    private val manual: HFManual
) {
    suspend operator fun invoke(): File =
        ManualCache.downloadForDesktop(manual)
}
