/*
 * Hosts the Work Logs tab: a filtered, sorted list on the left, the selected log's detail on the
 * right, and small widgets shared with other screens. The list is rebuilt on each recomposition
 * from the store. The date and source filters run first, then sortWorkLogs orders the logs using
 * minutes summed from time entries, and pinned logs are always moved to the top. Selection is held
 * by id and looked up in the unfiltered list. A request flag on Navigation opens the new work log
 * dialog and is cleared once handled.
 */
package com.tellato.desktop.ui.worklogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFWorkLog
import com.tellato.core.model.HFWorkLogStatus
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.shell.Navigation
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.theme.color

/** One chip per status of [statuses]; the current one is selected. */
@Composable
internal fun StatusChips(current: String, statuses: List<HFWorkLogStatus> = HFWorkLogStatus.entries, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is selected when current equals its raw value, and a tap hands back that raw
        // string; a current value that matches no status leaves no chip selected.
        statuses.forEach { s -> FilterChip(current == s.raw, { onPick(s.raw) }, { Text(t(s.label)) }) }
    }
}

/** A button showing [label] that drops down [options] by [name]. */
@Composable
internal fun <T> Picker(label: String, options: List<T>, name: (T) -> String, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text(label) }
        DropdownMenu(open, { open = false }) {
            // The menu closes before onPick runs.
            options.forEach { o -> DropdownMenuItem({ Text(name(o)) }, { open = false; onPick(o) }) }
        }
    }
}

/** The shop's sync and write errors, as the Dashboard shows them. */
@Composable
internal fun StoreMessages() {
    val shop by SharedStore.state.collectAsState()
    // Up to three lines, with the status message first, skipping any that are null.
    listOfNotNull(shop.statusMessage, shop.error, shop.writeError).forEach { Text(it, color = HFColors.statusOrange) }
}

/** Pinned first, then in [sort]'s order; the list comes newest first. */
internal fun sortWorkLogs(logs: List<HFWorkLog>, sort: WorkLogSort, minutesByLog: Map<String?, Int>): List<HFWorkLog> {
    // NEWEST and OLDEST rely on the list arriving newest first; they keep it or reverse it without
    // looking at dates.
    val ordered = when (sort) {
        WorkLogSort.NEWEST -> logs
        WorkLogSort.OLDEST -> logs.reversed()
        // Logs with no time entries count as 0 minutes.
        WorkLogSort.MOST_HOURS -> logs.sortedByDescending { minutesByLog[it.id] ?: 0 }
        // Case-insensitive by tail number; a log without one sorts as an empty string, ahead of
        // all others.
        WorkLogSort.TAIL_AZ -> logs.sortedBy { it.planeTailNumber.orEmpty().lowercase() }
    }
    // sortedBy is stable and false sorts before true, so pinned logs move up in their existing
    // order: A, pinned B, C becomes B, A, C.
    return ordered.sortedBy { it.pinNote == null }
}

/** The Work Logs tab: the filtered list and the selected log's detail; N opens a new work log. */
@Composable
fun WorkLogsScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    var dateFilter by remember { mutableStateOf(WorkLogDateFilter.ALL) }
    var source by remember { mutableStateOf(WorkLogSource.ALL) }
    var sort by remember { mutableStateOf(WorkLogSort.NEWEST) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var showNew by remember { mutableStateOf(false) }
    // Runs when the flag's value changes: it opens the dialog and clears the flag, so the request
    // is handled once.
    LaunchedEffect(Navigation.newWorkLogRequested) {
        if (Navigation.newWorkLogRequested) {
            showNew = true
            Navigation.newWorkLogRequested = false
        }
    }
    // Minutes per work log id; time entries with no work log add up under the null key, which
    // matches no log id.
    val minutes = shop.timeEntries.groupBy { it.workLogId }.mapValues { (_, e) -> e.sumOf { it.minutesWorked } }
    // The filters run on the full list before sorting.
    val logs = sortWorkLogs(shop.workLogs.filter { dateFilter.matches(it) && source.matches(it) }, sort, minutes)
    // Looked up among all logs, not the filtered ones, so the detail stays open after a filter
    // hides its row.
    val selected = shop.workLogs.firstOrNull { it.id == selectedId }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t("Work Logs"), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    Button({ showNew = true }) { Text(t("New work log")) }
                }
            }
            item { StoreMessages() }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    WorkLogDateFilter.entries.forEach { f -> FilterChip(dateFilter == f, { dateFilter = f }, { Text(t(f.label)) }) }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                    WorkLogSource.entries.forEach { s -> FilterChip(source == s, { source = s }, { Text(t(s.label)) }) }
                    Picker(t("Sort: %s", t(sort.label)), WorkLogSort.entries, { t(it.label) }) { sort = it }
                }
            }
            if (logs.isEmpty()) item { Text(t("No work logs."), color = HFColors.onSurfaceMuted) }
            // Tapping a card selects it, and the selected card uses the selected surface color.
            items(logs, key = { it.id }) { wl ->
                Card(
                    Modifier.fillMaxWidth().clickable { selectedId = wl.id },
                    colors = CardDefaults.cardColors(containerColor = if (wl.id == selectedId) HFColors.surfaceSelected else HFColors.backgroundRaised),
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (wl.pinNote != null) Icon(Icons.Outlined.PushPin, t("Pinned"), Modifier.size(16.dp), tint = HFColors.statusYellow)
                        Column(Modifier.weight(1f)) {
                            Text(wl.title, style = MaterialTheme.typography.titleSmall)
                            Text(
                                listOfNotNull(wl.planeTailNumber, wl.assignedUserName).joinToString(" · "),
                                color = HFColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The status label and color come from fromRaw, which maps the stored raw
                        // string to a status.
                        HFWorkLogStatus.fromRaw(wl.status).let { Text(t(it.label), color = it.color) }
                    }
                }
            }
        }
        // The detail takes 1.3 shares of the width to the list's 1.
        if (selected != null) WorkLogDetail(selected, auth, Modifier.weight(1.3f).fillMaxHeight())
    }
    // The dialog gets the store's planes and closes by clearing showNew.
    if (showNew) NewWorkLogDialog(shop.planes) { showNew = false }
}
