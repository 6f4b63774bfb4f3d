/*
 * Fills the logbook form from a drafted entry. It reads the typed work order, this plane's open
 * work order and its done work logs, and passes the chosen source to draftLogbook on the IO
 * dispatcher. If drafting fails, only the note changes. If it succeeds, the draft's fields are
 * written into the form states and a note asks for review.
 */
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
    busyState.value = true
    noteState.value = null
    // Read before any suspension, so edits made while the draft is running do not change its
    // source.
    val toolWorkOrder = workOrderIdState.value

    val linkedWorkOrder = SharedStore.openWorkOrderForPlane(plane.id)
    // Only this plane's logs with status "done" count; the list is empty when none match.
    val linkedWorkLogIds = shopState.value.workLogs
        .filter { it.planeId == plane.id && it.status == "done" }
        .map { it.id }

    // The open work order's id is null when the plane has none.
    val source = HFLogbookDraftSource.choose(toolWorkOrder, linkedWorkOrder?.id, linkedWorkLogIds)
    val (draft, error) = withContext(Dispatchers.IO) {
        draftLogbook(plane, source, sectionState, typeState)
    }
    busyState.value = false
    // A null draft with a null error sets the note to null, so nothing is shown.
    if (error != null || draft == null) {
        noteState.value = error
        return
    }

    // A null list clears earlier suggestions rather than keeping them.
    suggestionsState.value = draft.suggested_references ?: emptyList()
    // A blank or null discrepancy leaves the user's text unchanged.
    draft.reported_discrepancy?.takeIf { it.isNotBlank() }?.let { discrepancyState.value = it }
    // A null body keeps the current body.
    bodyState.value = draft.body ?: bodyState.value
    sourceIdsState.value = draft.source_work_log_ids ?: emptyList()
    draftedByAIState.value = true

    // Suggested hours only fill fields the user has left blank.
    if (totalTimeState.value.isBlank()) {
        draft.suggested_total_time?.let { totalTimeState.value = hfFormatLogHours(it) }
    }
    if (tachState.value.isBlank()) {
        draft.suggested_tach?.let { tachState.value = hfFormatLogHours(it) }
    }
    if (hobbsState.value.isBlank()) {
        draft.suggested_hobbs?.let { hobbsState.value = hfFormatLogHours(it) }
    }

    // This replaces the busy-time null note, so the certification warning takes the place of the
    // plain success message.
    noteState.value =
        if (draft.stripped_certification == true)
            t(
                "The draft tried to certify the aircraft. " +
                    "That sentence was removed — the finding is yours to make, below.",
            )
        else
            t("Drafted. Check every reference and hour before signing.")
}
