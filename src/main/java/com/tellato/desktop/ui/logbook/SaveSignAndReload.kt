/*
 * Saves the edited entry, then signs that same edited value with the caller's profile, then
 * reloads the list in every case. Signing runs only when save returns null. The first message from
 * either step ends up in note, and the editor closes only when both steps succeeded.
 */
package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.cloud.HFLogEntryType
import com.tellato.desktop.data.cloud.HFLogSection
import com.tellato.desktop.data.cloud.HFLogbookEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSignAndReload(
    reload: suspend () -> Unit, onClose: () -> Unit,
    busy: MutableState<Boolean>, entry: HFLogbookEntry,
    section: MutableState<HFLogSection>, type: MutableState<HFLogEntryType>,
    date: MutableState<String>, workOrderId: MutableState<String>,
    totalTime: MutableState<String>, tach: MutableState<String>, hobbs: MutableState<String>,
    customLabel: MutableState<String>, performedBy: MutableState<String>,
    discrepancy: MutableState<String>, body: MutableState<String>,
    airworthy: MutableState<Boolean>, ownerDiscrepancies: MutableState<String>,
    sourceIds: MutableState<List<String>>, draftedByAI: MutableState<Boolean>,
    orgId: String, actorId: String, actorName: String,
    me: HFUserProfile?, note: MutableState<String?>,
) {
    busy.value = true
    val rendered = current(entry, section, type, date, workOrderId, totalTime, tach,
        hobbs, customLabel, performedBy, discrepancy, body, airworthy,
        ownerDiscrepancies, sourceIds, draftedByAI)
    // If save returns an error text, the elvis operator stops there and signEntry is never called.
    // Only signEntry is moved onto Dispatchers.IO; save runs in the caller's context.
    val err = save(date, orgId, actorId, actorName, rendered)
        ?: withContext(Dispatchers.IO) { signEntry(rendered, me) }
    note.value = err
    // busy is cleared before reload, so it does not cover the reload.
    busy.value = false
    // Reload even when saving or signing failed.
    reload()
    // Here note holds the save or signing result, so closing depends on both steps succeeding.
    if (note.value == null) onClose()
}
