/*
 * Lists completed work logs under the local day they were last changed. doneByDay keeps only logs
 * with status done and dates each one by updatedAt, or by createdAt when updatedAt is null. Logs
 * whose time does not parse are dropped. Sorting by instant before groupBy keeps days, and the
 * logs within each day, newest first, since groupBy keeps first-seen order. HistoryScreen reads
 * the logs from the shared store and draws a header per day, followed by that day's cards.
 */
package com.tellato.desktop.ui.worklogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.data.ActiveShiftRules
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Done work logs by the local day they were last changed, newest day and log first. */
internal fun doneByDay(logs: List<HFWorkLog>, zone: ZoneId = ZoneId.systemDefault()): List<Pair<LocalDate, List<HFWorkLog>>> =
    logs.filter { it.status == "done" }
        .mapNotNull { wl -> ActiveShiftRules.parseInstant(wl.updatedAt ?: wl.createdAt)?.let { it to wl } }
        .sortedByDescending { it.first }
        .groupBy({ it.first.atZone(zone).toLocalDate() }, { it.second })
        .toList()

/** CC History: completed work logs by date. */
@Composable
fun HistoryScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    // Recomputed on each recomposition from the store's full work log list.
    val days = doneByDay(shop.workLogs)
    // Full weekday name, short month name, day of month and four-digit year.
    val format = DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy")
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shown only when no done log has a parseable time.
        if (days.isEmpty()) item { Text(t("No completed work logs yet."), color = HFColors.onSurfaceMuted) }
        days.forEach { (day, logs) ->
            item(key = day.toString()) {
                // The current system-zone date reads Today; doneByDay groups in the system zone by
                // default, so the two agree.
                Text(
                    if (day == LocalDate.now()) t("Today") else day.format(format),
                    Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium,
                )
            }
            items(logs, key = { it.id }) { wl ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(wl.title, style = MaterialTheme.typography.titleSmall)
                        // Tail number and assignee, skipping whichever is null; with both null the
                        // line is empty.
                        Text(
                            listOfNotNull(wl.planeTailNumber, wl.assignedUserName).joinToString(" · "),
                            color = HFColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
