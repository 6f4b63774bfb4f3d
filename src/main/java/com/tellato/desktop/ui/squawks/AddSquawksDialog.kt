/*
 * Builds one or more squawk drafts in a dialog and saves the ones with a title to the plane picked
 * among the chips. Each draft row edits its title, notes and part needed by replacing its entry in
 * drafts with a copy. Rows can be triaged one at a time, and the results are kept by row index.
 * Importing a PDF runs SquawkListParser off the main thread, drops the blank rows and appends the
 * parsed items. Saving maps the valid drafts to SharedStore.SquawkDraft and hands them, together
 * with the busy, error and warning states, to saveSquawkBatch.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFPlane
import com.tellato.data.SquawkTriageResult
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.controlcenter.SquawkListParser
import com.tellato.desktop.ui.parts.pickFiles
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Add squawks: a row per squawk (with photos, a part needed and triage), or the items of a squawk-list PDF, saved to the picked plane. */
@Composable
internal fun AddSquawksDialog(planes: List<HFPlane>, tail: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The list starts with one empty row, so there is always a row to type into. Rows are replaced
    // whole by copies rather than edited in place, and that list change is what triggers
    // recomposition.
    val drafts = remember { mutableStateListOf(SquawkDraftEntry()) }
    val planeTail = remember { mutableStateOf(tail) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val savedWarnings = remember { mutableStateOf(emptyList<String>()) }
    val triageResults = remember { mutableStateMapOf<Int, SquawkTriageResult>() }
    // A value of -1 means no triage is running; any other value is the index of the row being
    // triaged. While it is set, every Triage button is disabled, so only one triage runs at a
    // time.
    val triagingIdx = remember { mutableStateOf(-1) }
    // Only rows with a non-blank title are saved, and the blank ones are silently left out. For
    // example, with three rows where one has only notes, valid holds two, and 2 is what the save
    // label receives.
    val valid = drafts.filter { it.title.isNotBlank() }
    // Saving needs all of these: no save in flight, no warnings from an earlier save, at least one
    // titled row and a picked tail. Once warnings appear, the save stays disabled and the dismiss
    // button reads Close instead of Cancel.
    val canSave = !busy.value && savedWarnings.value.isEmpty() && valid.isNotEmpty() && planeTail.value.isNotBlank()
    AlertDialog(
        onDismiss,
        title = { Text(t("Add squawks")) },
        text = {
            Column(Modifier.width(640.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // planeTail starts at the tail passed in and is shared with the chips.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlaneChips(planes, planeTail) }
                drafts.forEachIndexed { idx, draft ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each edit replaces the row at idx with a copy of the draft, so the
                            // list itself holds the text.
                            OutlinedTextField(draft.title, { drafts[idx] = draft.copy(title = it) }, Modifier.fillMaxWidth(), label = { Text(t("Squawk")) }, singleLine = true)
                            OutlinedTextField(draft.notes, { drafts[idx] = draft.copy(notes = it) }, Modifier.fillMaxWidth(), label = { Text(t("Notes")) })
                            OutlinedTextField(draft.partNeeded, { drafts[idx] = draft.copy(partNeeded = it) }, Modifier.fillMaxWidth(), label = { Text(t("Part needed")) }, singleLine = true)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                                with(SquawkDialogRows(idx, draft, busy, drafts)) { Content() }
                                TextButton({
                                    // The row is marked before the launch, which disables every
                                    // Triage button at once. The row's current draft, its index,
                                    // planeTail and triagingIdx all go to triageSquawkDraft.
                                    triagingIdx.value = idx
                                    scope.launch { triageSquawkDraft(planes, triageResults, idx, planeTail, SharedStore.cloud, draft, triagingIdx) }
                                }, enabled = draft.title.isNotBlank() && triagingIdx.value == -1) {
                                    Text(if (triagingIdx.value == idx) t("Triaging…") else t("Triage"))
                                }
                            }
                            // Results are looked up by row index, which is why an import clears
                            // them: it changes which row sits at which index.
                            triageResults[idx]?.let { TriageResult(it) }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ drafts.add(SquawkDraftEntry()) }, enabled = !busy.value) { Text(t("Add another")) }
                    TextButton({
                        // The picker runs on the click itself. If nothing is picked, the handler
                        // returns without changing anything.
                        val file = pickFiles(t("Import list PDF"), listOf("pdf"), false).firstOrNull() ?: return@TextButton
                        scope.launch {
                            // The parse runs on the IO dispatcher, so reading the PDF does not
                            // block the UI.
                            val found = withContext(Dispatchers.IO) { SquawkListParser.parse(file) }
                            // An empty result only sets the error and leaves the rows as they
                            // were.
                            if (found.isEmpty()) error.value = t("No squawks found in that PDF.") else {
                                // Blank rows, such as the initial empty one, are dropped before
                                // the parsed items are appended. For example, rows [blank, "Flap"]
                                // plus two parsed items become ["Flap", item1, item2].
                                drafts.removeAll { it.title.isBlank() }
                                triageResults.clear()
                                drafts.addAll(found.map { SquawkDraftEntry(it.title, it.notes) })
                            }
                        }
                    }, enabled = !busy.value) { Text(t("Import list PDF")) }
                }
                error.value?.let { Text(it, color = HFColors.statusRed) }
                if (savedWarnings.value.isNotEmpty()) {
                    Text(t("Saved, with these problems:"), color = HFColors.statusOrange)
                    savedWarnings.value.forEach { Text(it, color = HFColors.statusOrange) }
                }
            }
        },
        confirmButton = {
            TextButton({
                // These flags are set on the click itself, so the button disables before the
                // coroutine runs.
                busy.value = true; error.value = null
                // Every draft saved from this dialog gets "general" as its third field. Photos and
                // part needed come from the draft entry.
                val payload = valid.map { SharedStore.SquawkDraft(it.title, it.notes, "general", it.partNeeded, it.photos) }
                scope.launch {
                    // The plane is looked up by tail among the planes given. If none matches, null
                    // is passed on.
                    saveSquawkBatch(planes.firstOrNull { it.tailNumber == planeTail.value }, payload, onDismiss, planeTail, error, busy, savedWarnings)
                }
            }, enabled = canSave) { SquawkSaveLabel(valid.size, canSave, busy, planeTail) }
        },
        dismissButton = { TextButton(onDismiss) { Text(if (savedWarnings.value.isEmpty()) t("Cancel") else t("Close")) } },
    )
}

/** Triage's reading of a row: chapter, system and urgency, and the manual sections to start from. */
@Composable
private fun TriageResult(r: SquawkTriageResult) {
    // Any urgency other than "aog" or "soon", including null, reads as Routine in green.
    val urgency = when (r.urgency) {
        "aog" -> t("AOG") to HFColors.statusRed
        "soon" -> t("Fix soon") to HFColors.statusOrange
        else -> t("Routine") to HFColors.statusGreen
    }
    // The summary joins only the parts that are present (chapter, system, urgency) with " · ", and
    // the whole line takes the urgency's color.
    Text(listOfNotNull(r.ataChapter?.let { t("ATA %s", it) }, r.system, urgency.first).joinToString(" · "), color = urgency.second)
    if (r.references.isEmpty()) Text(t("No manual section matches."), color = HFColors.onSurfaceMuted)
    r.references.forEach { hit ->
        val label = listOfNotNull(hit.referenceCode, hit.title, hit.pageStart?.let { t("p. %d", it) }).joinToString(" ")
        ManualLink(label, hit.sourceManualName, hit.id, hit.pageStart)
    }
}
