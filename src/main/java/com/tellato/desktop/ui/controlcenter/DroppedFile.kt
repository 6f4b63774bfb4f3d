/*
 * Holds one dropped file with its detection result and import progress.
 */
package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.data.cloud.DueListPlaneTimes
import com.tellato.desktop.data.cloud.HFFileTypeDetector
import com.tellato.desktop.data.cloud.ImportProgress

import java.io.File

/**
 * Every field except file defaults to null or false, so an entry can be made from the file alone.
 */
data class DroppedFile(
    val file: File,
    val detection: HFFileTypeDetector.Detection? = null,
    val overriddenKind: HFFileTypeDetector.Kind? = null,
    val revisionLabel: String? = null,
    val progress: ImportProgress? = null,
    val done: Boolean = false,
    val summary: String? = null,
    val timesOffer: DueListPlaneTimes.Offer? = null,
)
