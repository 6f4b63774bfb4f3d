/*
 * Saves the edited logbook entry and, only if that succeeds, reloads the list and closes the
 * editor. The original entry and every form field go to current, and its result is what save
 * receives. A null result from save counts as success; any other value is kept in note as the
 * error.
 */
package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogEntryType
import com.tellato.desktop.data.cloud.HFLogSection
import com.tellato.desktop.data.cloud.HFLogbookEntry

internal suspend fun saveEntryAndReload(
    reload: suspend () -> Unit, onClose: () -> Unit,
    busy: MutableState<Boolean>, entry: HFLogbookEntry,
    section: MutableState<HFLogSection>, type: MutableState<HFLogEntryType>,
    date: MutableState<String>, workOrderId: MutableState<String>,
    totalTime: MutableState<String>, tach: MutableState<String>, hobbs: MutableState<String>,
    customLabel: MutableState<String>, performedBy: MutableState<String>,
    discrepancy: MutableState<String>, body: MutableState<String>,
    airworthy: MutableState<Boolean>, ownerDiscrepancies: MutableState<String>,
    sourceIds: MutableState<List<String>>, draftedByAI: MutableState<Boolean>,
    orgId: String, actorId: String, actorName: String, note: MutableState<String?>,
) {
    busy.value = true
    // The edited values are read once here, so later form changes do not affect this save.
    val rendered = current(entry, section, type, date, workOrderId, totalTime, tach,
        hobbs, customLabel, performedBy, discrepancy, body, airworthy,
        ownerDiscrepancies, sourceIds, draftedByAI)
    note.value = save(date, orgId, actorId, actorName, rendered)
    busy.value = false
    // On failure, reload and onClose are skipped, so the form keeps its values for another try.
    if (note.value == null) {
        reload()
        onClose()
    }
}
