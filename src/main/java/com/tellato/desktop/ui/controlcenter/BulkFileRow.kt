package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.data.cloud.DueListPlaneTimes
import java.io.File
import java.util.UUID

/** One PDF in the bulk import list. */
internal data class BulkFileRow(
    val id: String = UUID.randomUUID().toString(),
    val file: File,
    val planeTail: String?,
    val docType: DocType,
    val typeStrong: Boolean,
    val confidence: MatchConfidence,
    val reason: String,
    val analyzing: Boolean = false,
    val importing: Boolean = false,
    val importedOk: Boolean? = null,
    val importError: String? = null,
    /** Live import progress message for this file. */
    val progressMessage: String? = null,
    /** Plane times found in the file, offered for confirmation. */
    val timesOffer: DueListPlaneTimes.Offer? = null,
)
