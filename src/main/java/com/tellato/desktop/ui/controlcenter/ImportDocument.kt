/*
 * Runs one document import for the control center. It resolves the plane from the selected tail,
 * passes the file to the cloud importer while streaming progress into Compose state and the import
 * tracker, and then copies the result into UI state. Each exit path clears progress and busy.
 */
package com.tellato.desktop.ui.controlcenter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tellato.desktop.data.ImportTracker
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.cloud.DocumentImport
import com.tellato.desktop.data.cloud.DueListPlaneTimes
import com.tellato.desktop.data.cloud.ImportProgress
import com.tellato.desktop.data.cloud.ParsedImport
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.hfSafeMessage
import java.io.File

internal suspend fun importDocument(
    isDueList: Boolean,
    file: File,
    orgId: String?,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    progress: MutableState<ImportProgress?>,
    state: State<ShopState>,
    planeTail: MutableState<String>,
    parseSummary: MutableState<String?>,
    resultKind: MutableState<ParsedImport.Kind?>,
    saveMessage: MutableState<String?>,
    flaggedResult: MutableState<Boolean>,
    timesOffer: MutableState<DueListPlaneTimes.Offer?>,
    resultCount: MutableState<Int>,
) {
    // This label keys the tracker job from start to complete or fail, so one value is reused
    // throughout, e.g. "Due list: a.pdf".
    val jobLabel = "${if (isDueList) t("Due list") else t("Work card")}: ${file.name}"
    try {
        // Returns before startJob, so no tracker job is opened without an organization.
        if (orgId == null) {
            error.value = t("You're not signed in to an organization.")
            busy.value = false
            progress.value = null
            return
        }
        ImportTracker.startJob(jobLabel)
        val plane = state.value.planes.firstOrNull { it.tailNumber == planeTail.value }
        // Planes missing from the local list are looked up by tail number
        val planeId = plane?.id ?: resolvePlaneId(orgId, planeTail.value)
        val res = DocumentImport.importFile(file, orgId, planeId, planeTail.value) { p ->
            progress.value = p
            if (p.phase == "parsing") parseSummary.value = p.message
            ImportTracker.updateJob(jobLabel, p)
        }
        SharedStore.refresh()
        resultKind.value = res.kind
        parseSummary.value = res.parseSummary
        saveMessage.value = res.saveMessage
        flaggedResult.value = res.flagged
        timesOffer.value = res.timesOffer
        resultCount.value = res.count
        progress.value = null
        busy.value = false
        ImportTracker.completeJob(jobLabel, res.saveMessage)
    } catch (e: Throwable) {
        error.value = hfSafeMessage(e) ?: t("Import failed")
        progress.value = null
        busy.value = false
        ImportTracker.failJob(jobLabel, hfSafeMessage(e) ?: "Failed")
    }
}
