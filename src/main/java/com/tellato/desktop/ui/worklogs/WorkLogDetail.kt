/*
 * Shows one work log and the actions on it. Status, assignee and pin changes go straight to store
 * calls. The checklist is fetched from the cloud per log and fetched again whenever checklistNonce
 * is bumped, which the AI organize and checkbox actions do once they finish. Most state is
 * remembered with wl.id as its key, so picking another log resets it. Opening a manual takes two
 * steps: View loads the PDF into pdfFile and sets showManual, then an effect watching showManual
 * opens the manual window and clears the flag.
 */
package com.tellato.desktop.ui.worklogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFWorkLog
import com.tellato.data.ManualSearchHit
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.HFCloudSyncService
import com.tellato.desktop.data.cloud.HFGuidedRun
import com.tellato.desktop.data.setWorkLogPinned
import com.tellato.desktop.data.updateWorkLogAssignee
import com.tellato.desktop.data.updateWorkLogStatus
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.files.ManualWindowHost
import com.tellato.desktop.ui.guided.GuidedRunPanel
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.launch
import java.io.File

/**
 * Carries a checklist item's manual reference over into the search-hit shape, using referenceId as
 * the hit id; the checkbox and Link actions use it.
 */
private fun HFCloudSyncService.ChecklistItem.hit() =
    ManualSearchHit(id = referenceId, referenceCode = referenceCode, title = title, pageStart = pageStart, pageEnd = pageEnd, sourceManualName = sourceManualName)

/** One work log: status, assignee, pin, its linked section, the AI checklist and the walkthrough. */
@Composable
internal fun WorkLogDetail(wl: HFWorkLog, auth: AuthState, modifier: Modifier) {
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Text from the AI organize step, passed through t when shown.
    val aiStatus = remember(wl.id) { mutableStateOf<String?>(null) }
    var organizing by remember(wl.id) { mutableStateOf(false) }
    // Bumped to make the effect below fetch the checklist again.
    var checklistNonce by remember(wl.id) { mutableStateOf(0) }
    var checklist by remember(wl.id) { mutableStateOf(emptyList<HFCloudSyncService.ChecklistItem>()) }
    LaunchedEffect(wl.id, checklistNonce) {
        // A failed fetch is ignored, and the previous list stays.
        runCatching { SharedStore.cloud.fetchWorkLogChecklist(wl.id) }.onSuccess { checklist = it }
    }
    // Id of the item being linked; while it is set, every Link button is disabled.
    val linkingId = remember(wl.id) { mutableStateOf<String?>(null) }
    val pdfFile = remember(wl.id) { mutableStateOf<File?>(null) }
    val initialPage = remember(wl.id) { mutableStateOf(0) }
    val showManual = remember(wl.id) { mutableStateOf(false) }
    val pdfLoading = remember(wl.id) { mutableStateOf(false) }
    // Title given to the manual window: the manual's title, or its file name when the title is
    // blank.
    var viewing by remember(wl.id) { mutableStateOf("") }
    // The viewer is the manual window, opened at the section's page.
    LaunchedEffect(showManual.value) {
        // Opens only when the flag is on and a file is loaded; resetting the flag afterwards lets
        // the next View click change it again and rerun this effect.
        val file = pdfFile.value
        if (showManual.value && file != null) ManualWindowHost.open(file, viewing, initialPage.value)
        showManual.value = false
    }
    val guidedRun = remember(wl.id) { mutableStateOf<HFGuidedRun?>(null) }
    val guidedNote = remember(wl.id) { mutableStateOf<String?>(null) }
    val guidedBusy = remember(wl.id) { mutableStateOf(false) }
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(wl.title, style = MaterialTheme.typography.headlineSmall)
            Text(listOfNotNull(wl.planeTailNumber, wl.category).joinToString(" · "), color = HFColors.onSurfaceSecondary)
            if (wl.details.isNotBlank()) Text(wl.details, Modifier.padding(top = 4.dp))
        }
        // Chip taps write the raw status straight to the store.
        item { StatusChips(wl.status) { SharedStore.updateWorkLogStatus(wl.id, it) } }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val assigned = wl.assignedUserName?.let { t("Assigned: %s", it) }
                // Only users who can manage work logs get the picker, which lists active users
                // ordered by DisplayNameComparator.
                if (auth.canManageWorkLogs) {
                    val users = shop.users.filter { it.isActive }.sortedWith(DisplayNameComparator())
                    Picker(assigned ?: t("Assign"), users, { it.displayName }) { SharedStore.updateWorkLogAssignee(wl.id, it) }
                } else {
                    Text(assigned ?: t("Unassigned"), color = HFColors.onSurfaceSecondary)
                }
                // Pins when pinNote is null and unpins otherwise.
                TextButton({ SharedStore.setWorkLogPinned(wl.id, wl.pinNote == null) }) { Text(if (wl.pinNote == null) t("Pin") else t("Unpin")) }
            }
        }
        // Shown only when the log has a linked reference; any missing parts are left out of the
        // line.
        if (wl.referenceId != null) item {
            val page = wl.manualPageStart?.let { t("p.%s", it) }
            Text(
                t("Linked: %s", listOfNotNull(wl.referenceCode, wl.referenceTitle, wl.manualSourceName, page).joinToString(" · ")),
                color = HFColors.statusBlue,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button({
                    scope.launch {
                        // organizing disables the button until the call returns, then the
                        // checklist is fetched again so its results show.
                        organizing = true
                        organizeWorkLogWithAi(wl, aiStatus)
                        organizing = false
                        checklistNonce++
                    }
                }, enabled = !organizing) { Text(t("Organize with AI")) }
                // Disabled while guidedBusy is set; the loaded run and any note appear in the last
                // item.
                Button({ scope.launch { loadGuidedRun(guidedBusy, guidedNote, wl, guidedRun) } }, enabled = !guidedBusy.value) {
                    Text(t("Walkthrough"))
                }
                aiStatus.value?.let { Text(t(it), color = HFColors.onSurfaceSecondary) }
            }
        }
        if (checklist.isNotEmpty()) item { Text(t("Checklist"), style = MaterialTheme.typography.titleMedium) }
        // Pairs each item with its score so the comparator can order them, then drops the scores.
        val ranked = checklist.map { it to it.score }.sortedWith(WorkLogSuggestionScoreComparator()).map { it.first }
        // Checklist cards are keyed by referenceId.
        items(ranked, key = { it.referenceId }) { item ->
            val hit = item.hit()
            // The manual is looked up by id in the store; without a match there is no View button.
            val manual = shop.manuals.firstOrNull { it.id == item.manualId }
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(item.isDone, {
                        scope.launch {
                            // Passes the item's current done state, then fetches the checklist
                            // again.
                            toggleChecklistItem(wl, hit, item.isDone)
                            checklistNonce++
                        }
                    })
                    Column(Modifier.weight(1f)) {
                        Text(listOfNotNull(item.referenceCode, item.title).joinToString(" — "), style = MaterialTheme.typography.titleSmall)
                        Text(
                            listOfNotNull(item.sourceManualName, item.pageStart?.let { t("p.%s", it) }).joinToString(" · "),
                            color = HFColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (manual != null) TextButton({
                        // Set before the launch, so every View button is disabled while a PDF
                        // loads.
                        pdfLoading.value = true
                        viewing = manual.title.ifBlank { manual.fileName }
                        scope.launch { loadManualPdf(manual, item.pageStart, pdfFile, initialPage, showManual, pdfLoading) }
                    }, enabled = !pdfLoading.value) { Text(t("View")) }
                    TextButton({
                        // Set before the action starts, which disables all Link buttons while it
                        // stays set.
                        linkingId.value = item.referenceId
                        scope.launch { WorkLogManualLinkAction(manual, wl, hit, linkingId).run() }
                    }, enabled = linkingId.value == null) { Text(t("Link")) }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                guidedNote.value?.let { Text(it, color = HFColors.statusOrange) }
                // The walkthrough panel appears once a run is loaded.
                guidedRun.value?.let { run -> GuidedRunPanel(run, wl, guidedRun, guidedNote) }
            }
        }
    }
}
