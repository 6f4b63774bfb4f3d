package com.tellato.desktop.ui.planes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFScheduledMaintItem
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.schedule.RemoveScheduledItem
import com.tellato.desktop.ui.schedule.UpsertAddedItem
import com.tellato.desktop.ui.schedule.UpsertToggledItem
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.HFDateFormat
import kotlinx.coroutines.launch
import java.util.UUID

/** A typed date as ISO for storage; text that isn't a date goes as typed, and a blank stays blank. */
private fun typedDateAsIso(text: String): String = text.trim().let { HFDateFormat.parseUserDateToIso(it) ?: it }

fun scheduleCardArrivalText(arrivalText: MutableState<String>): String = typedDateAsIso(arrivalText.value)

fun scheduleCardDeadlineText(deadlineText: MutableState<String>): String = typedDateAsIso(deadlineText.value)

fun scheduleCardSetSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

/**
 * A plane's visit: arrival, deadline and the scheduled maintenance items to add, tick and remove.
 * Read-only unless [canEdit] (AuthState.canEditPlaneSchedule). The Planes tab and the Schedule tab
 * both show it.
 */
@Composable
fun ScheduleCard(plane: HFPlane, canEdit: Boolean) {
    val arrivalText = remember(plane.id, plane.arrivalDate) { mutableStateOf(HFDateFormat.isoToUS(plane.arrivalDate)) }
    val deadlineText = remember(plane.id, plane.deadlineDate) { mutableStateOf(HFDateFormat.isoToUS(plane.deadlineDate)) }
    val saving = remember { mutableStateOf(false) }
    val newItem = remember(plane.id) { mutableStateOf("") }
    val error = remember(plane.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun run(write: suspend () -> SharedStore.CreateResult) = scope.launch {
        error.value = (write() as? SharedStore.CreateResult.Error)?.message
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t("Schedule"), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(arrivalText.value, { arrivalText.value = it }, Modifier.weight(1f), enabled = canEdit,
                    label = { Text(t("Arrival (MM/DD/YYYY)")) }, singleLine = true)
                OutlinedTextField(deadlineText.value, { deadlineText.value = it }, Modifier.weight(1f), enabled = canEdit,
                    label = { Text(t("Deadline (MM/DD/YYYY)")) }, singleLine = true)
                if (canEdit) Button({
                    scheduleCardSetSaving(saving, true)
                    scope.launch { saveScheduleCard(plane, arrivalText, deadlineText, saving) }
                }, enabled = !saving.value) { Text(if (saving.value) t("Saving…") else t("Save")) }
            }
            plane.incomingInspection?.let { Text(t("Incoming inspection: %s", it), color = HFColors.onSurfaceSecondary) }
            Text(t("Scheduled maintenance"), style = MaterialTheme.typography.titleSmall)
            if (plane.scheduledMaintenance.isEmpty()) Text(t("No items."), color = HFColors.onSurfaceMuted)
            plane.scheduledMaintenance.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(item.done, { done -> run(UpsertToggledItem(plane, item.copy(done = done))::invoke) }, enabled = canEdit)
                    Text(item.title, Modifier.weight(1f), color = if (item.done) HFColors.onSurfaceMuted else HFColors.onSurface)
                    if (canEdit) IconButton({ run(RemoveScheduledItem(plane, item)::invoke) }) {
                        Icon(Icons.Outlined.Close, contentDescription = t("Remove"))
                    }
                }
            }
            if (canEdit) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newItem.value, { newItem.value = it }, Modifier.weight(1f),
                    label = { Text(t("New item")) }, singleLine = true)
                Button({
                    val title = newItem.value.trim()
                    newItem.value = ""
                    run(UpsertAddedItem(plane, HFScheduledMaintItem(UUID.randomUUID().toString(), title))::invoke)
                }, enabled = newItem.value.isNotBlank()) { Text(t("Add")) }
            }
            error.value?.let { Text(it, color = HFColors.statusRed) }
        }
    }
}
