package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.cloud.HFLogEntryType
import com.tellato.desktop.data.cloud.HFLogSection
import com.tellato.desktop.data.cloud.HFLogSuggestedReference
import com.tellato.desktop.data.cloud.HFLogbookDraftSource
import com.tellato.desktop.data.cloud.hfFormatLogHours
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draft the entry from this plane's logged work and pre-fill the form.
 */
internal suspend fun applyLogbookDraft(
    plane: HFPlane,
    busyState: MutableState<Boolean>,
    noteState: MutableState<String?>,
    workOrderIdState: MutableState<String>,
    shopState: State<ShopState>,
    sectionState: MutableState<HFLogSection>,
    typeState: MutableState<HFLogEntryType>,
    suggestionsState: MutableState<List<HFLogSuggestedReference>>,
    discrepancyState: MutableState<String>,
    bodyState: MutableState<String>,
    sourceIdsState: MutableState<List<String>>,
    draftedByAIState: MutableState<Boolean>,
    totalTimeState: MutableState<String>,
    tachState: MutableState<String>,
    hobbsState: MutableState<String>,
) {
    writeBusy(busyState, true)
    // Clear the last note before drafting.
    writeNote(noteState, null)
    val toolWorkOrder = readWorkOrderId(workOrderIdState)

    val linkedWorkOrder = SharedStore.openWorkOrderForPlane(plane.id)
    // Only this plane's work logs marked "done" are offered as draft sources.
    val linkedWorkLogIds = readShop(shopState).workLogs
        .filter { it.planeId == plane.id && it.status == "done" }
        .map { it.id }

    // The source is picked from the typed work order, the plane's open work order and its done
    // logs.
    val source = HFLogbookDraftSource.choose(toolWorkOrder, linkedWorkOrder?.id, linkedWorkLogIds)
    val (draft, error) = withContext(Dispatchers.IO) {
        draftLogbook(plane, source, sectionState, typeState)
    }
    writeBusy(busyState, false)
    // Any error or missing draft leaves every form field as it was; the note shows the error, or
    // nothing if none came back.
    if (error != null || draft == null) {
        writeNote(noteState, error)
        return
    }

    writeSuggestions(suggestionsState, draft.suggested_references ?: emptyList())
    // A blank suggested discrepancy keeps whatever the user already typed.
    draft.reported_discrepancy?.takeIf { it.isNotBlank() }?.let { writeDiscrepancy(discrepancyState, it) }
    // A null body keeps the current text.
    writeBody(bodyState, draft.body ?: readBody(bodyState))
    writeSourceIds(sourceIdsState, draft.source_work_log_ids ?: emptyList())
    // Set on every successful draft, even if no field changed.
    writeDraftedByAI(draftedByAIState, true)

    // Suggested hours only fill fields the user has left blank.
    if (readTotalTime(totalTimeState).isBlank()) {
        draft.suggested_total_time?.let { writeTotalTime(totalTimeState, hfFormatLogHours(it)) }
    }
    if (readTach(tachState).isBlank()) {
        draft.suggested_tach?.let { writeTach(tachState, hfFormatLogHours(it)) }
    }
    if (readHobbs(hobbsState).isBlank()) {
        draft.suggested_hobbs?.let { writeHobbs(hobbsState, hfFormatLogHours(it)) }
    }

    // A null stripped_certification counts as false.
    writeNote(
        noteState,
        if (draft.stripped_certification == true)
            t(
                "The draft tried to certify the aircraft. " +
                    "That sentence was removed — the finding is yours to make, below.",
            )
        else
            t("Drafted. Check every reference and hour before signing."),
    )
}
