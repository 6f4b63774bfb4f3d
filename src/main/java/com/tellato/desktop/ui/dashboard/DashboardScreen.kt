package com.tellato.desktop.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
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
import com.tellato.desktop.data.ActiveShiftRules
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.ImportTracker
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Who is clocked in now (for admins and lead techs) and the imports in progress. */
@Composable
fun DashboardScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    val jobs by ImportTracker.jobs.collectAsState()
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = Instant.now()
        }
    }
    val clock = DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault())
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(t("Dashboard"), style = MaterialTheme.typography.headlineSmall) }
        listOfNotNull(shop.statusMessage, shop.error, shop.writeError).forEach { message ->
            item { Text(message, color = HFColors.statusOrange) }
        }
        if (auth.canSeeLiveBoard) {
            item { Text(t("Clocked in now"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp)) }
            if (shop.activeShifts.isEmpty()) item { Text(t("Nobody is clocked in."), color = HFColors.onSurfaceMuted) }
            items(shop.activeShifts, key = { it.userId }) { shift ->
                val minutes = ActiveShiftRules.minutesIfEndedAt(shift, now)
                val since = ActiveShiftRules.parseInstant(shift.startedAt)?.let { clock.format(it) } ?: shift.startedAt
                val onLunch = shift.lunchOut != null && shift.lunchIn == null
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(shift.userName, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        if (onLunch) Text(t("On lunch"), color = HFColors.statusYellow)
                        Text(t("Since %s", since), color = HFColors.onSurfaceSecondary)
                        Text("%d:%02d".format(minutes / 60, minutes % 60), color = HFColors.statusGreen)
                    }
                }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("Imports"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (jobs.any { it.isDone || it.error != null }) TextButton({ ImportTracker.clearCompleted() }) { Text(t("Clear finished")) }
            }
        }
        if (jobs.isEmpty()) item { Text(t("No imports running."), color = HFColors.onSurfaceMuted) }
        items(jobs) { job ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(job.label, style = MaterialTheme.typography.titleSmall)
                    val p = job.progress
                    when {
                        job.error != null -> Text(job.error, color = HFColors.statusRed)
                        p != null -> {
                            Text(p.message, color = if (job.isDone) HFColors.statusGreen else HFColors.onSurfaceSecondary)
                            if (!job.isDone && p.total > 0) LinearProgressIndicator({ p.current.toFloat() / p.total }, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
