/*
 * Shows the fleet as a clickable list beside a detail pane for the picked plane. PlanesScreen
 * collects SharedStore state and keeps only the selected id. PlaneDetail reads the same state to
 * filter work logs and show write errors; it also exports the logs as a PDF, archives the plane
 * and hands the squawk section to SquawkPanel. TimesCard lays out whichever time and cycle values
 * the plane has, three to a row.
 */
package com.tellato.desktop.ui.planes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFWorkLogStatus
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.archivePlane
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.squawks.SquawkPanel
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.theme.color
import com.tellato.desktop.util.HFDateFormat
import com.tellato.desktop.util.HFExportOps
import com.tellato.desktop.util.hfSafeMessage
import kotlinx.coroutines.launch

/** The fleet by tail, and the picked plane's times, schedule, squawks and work logs. */
@Composable
fun PlanesScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Falls back to the first plane when nothing has been picked yet or the picked id is no longer
    // in the list; with no planes at all, plane is null.
    val plane = shop.planes.firstOrNull { it.id == selectedId } ?: shop.planes.firstOrNull()
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        LazyColumn(Modifier.width(260.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(t("Planes"), style = MaterialTheme.typography.headlineSmall) }
            if (shop.planes.isEmpty()) item { Text(t("No planes yet."), color = HFColors.onSurfaceMuted) }
            items(shop.planes, key = { it.id }) { p ->
                val colors = if (p.id == plane?.id) CardDefaults.cardColors(containerColor = HFColors.surfaceSelected) else CardDefaults.cardColors()
                Card(Modifier.fillMaxWidth().clickable { selectedId = p.id }, colors = colors) {
                    Column(Modifier.padding(12.dp)) {
                        Text(p.tailNumber, style = MaterialTheme.typography.titleSmall)
                        // Only set values appear, and a blank display name is dropped. Hours print
                        // with grouping and one decimal, so 1234.56 gives 1,234.6 in an English
                        // locale.
                        listOfNotNull(p.displayName.ifBlank { null }, p.currentHours?.let { t("%s h", "%,.1f".format(it)) },
                            p.arrivalDate?.let { t("Arrives %s", HFDateFormat.isoToUS(it)) })
                            .forEach { Text(it, color = HFColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
        // No detail pane is drawn while the list is empty.
        if (plane != null) PlaneDetail(plane, auth)
    }
}

/**
 * The detail pane for one plane. message holds this pane's own export error, and confirmArchive
 * opens the confirmation dialog below.
 */
@Composable
private fun PlaneDetail(plane: HFPlane, auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on plane.id, so the message and an open archive dialog reset when another plane is
    // picked.
    var message by remember(plane.id) { mutableStateOf<String?>(null) }
    var confirmArchive by remember(plane.id) { mutableStateOf(false) }
    // The same filtered list feeds both the work log rows and the PDF export.
    val workLogs = shop.workLogs.filter { it.planeId == plane.id }
    LazyColumn(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(plane.tailNumber, style = MaterialTheme.typography.headlineSmall)
                    // Manufacturer and model are joined with a space, and the pair is dropped when
                    // both are missing; each other part of the line is left out when unset.
                    val about = listOfNotNull(plane.displayName.ifBlank { null }, plane.aircraftType,
                        listOfNotNull(plane.manufacturer, plane.model).joinToString(" ").ifBlank { null })
                    if (about.isNotEmpty()) Text(about.joinToString(" · "), color = HFColors.onSurfaceSecondary)
                }
                OutlinedButton({
                    // Clears the previous error before each new export.
                    message = null
                    scope.launch {
                        // runCatching turns a thrown failure into a message: hfSafeMessage's text
                        // when it gives one, otherwise a fixed fallback.
                        runCatching { HFExportOps.exportWorkLogsPdf(plane, workLogs, auth.orgId) }
                            .onFailure { message = hfSafeMessage(it) ?: t("Couldn't export the work logs.") }
                    }
                }) { Text(t("Export work logs")) }
                // Archive is offered only to users who may edit the plane schedule.
                if (auth.canEditPlaneSchedule) OutlinedButton({ confirmArchive = true }) { Text(t("Archive")) }
            }
        }
        // The pane's export error and the store's write error each get their own red line when
        // set.
        listOfNotNull(message, shop.writeError).forEach { item { Text(it, color = HFColors.statusRed) } }
        item { TimesCard(plane) }
        item { ScheduleCard(plane, auth.canEditPlaneSchedule) }
        item { Text(t("Squawks"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
        item { SquawkPanel(plane, auth) }
        item { Text(t("Work logs"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
        if (workLogs.isEmpty()) item { Text(t("No work logs."), color = HFColors.onSurfaceMuted) }
        items(workLogs, key = { it.id }) { wl ->
            val status = HFWorkLogStatus.fromRaw(wl.status)
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp)) {
                    Text(wl.title, Modifier.weight(1f))
                    Text(t(status.label), color = status.color)
                }
            }
        }
    }
    if (confirmArchive) AlertDialog(
        onDismissRequest = { confirmArchive = false },
        title = { Text(t("Archive %s?", plane.tailNumber)) },
        text = { Text(t("It leaves the Planes list; its records stay.")) },
        confirmButton = {
            TextButton({
                confirmArchive = false
                // The dialog is closed before the archive call starts.
                scope.launch { SharedStore.archivePlane(plane.id) }
            }) { Text(t("Archive")) }
        },
        dismissButton = { TextButton({ confirmArchive = false }) { Text(t("Cancel")) } },
    )
}

/** The plane's airframe, engine, prop and APU times, those that are set. */
@Composable
private fun TimesCard(plane: HFPlane) {
    // Each time is paired with its label, and pairs whose value is null are dropped, so only the
    // times the plane has are shown.
    val times = listOf(
        t("Hours") to plane.currentHours?.let { "%,.1f".format(it) }, t("Cycles") to plane.currentCycles?.toString(),
        t("As of") to plane.timesAsOf?.let { HFDateFormat.isoToUS(it) }, t("Hobbs") to plane.hobbs, t("Tach") to plane.tach,
        t("Engine 1 hours") to plane.engine1Hours, t("Engine 1 cycles") to plane.engine1Cycles,
        t("Engine 2 hours") to plane.engine2Hours, t("Engine 2 cycles") to plane.engine2Cycles,
        t("Engine 3 hours") to plane.engine3Hours, t("Engine 3 cycles") to plane.engine3Cycles,
        t("Prop 1 hours") to plane.prop1Hours, t("Prop 2 hours") to plane.prop2Hours,
        t("APU hours") to plane.apuHours, t("APU cycles") to plane.apuCycles,
    ).filter { it.second != null }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(t("Times"), style = MaterialTheme.typography.titleMedium)
            if (times.isEmpty()) Text(t("No times yet."), color = HFColors.onSurfaceMuted)
            // At most three times per row: for example, seven set values give rows of three, three
            // and one.
            times.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // A fixed 200 dp width keeps the entries lined up in columns from row to row.
                    row.forEach { (label, value) -> Text("$label: $value", Modifier.width(200.dp)) }
                }
            }
        }
    }
}
