package com.tellato.desktop.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.tellato.core.hfLocalDay
import com.tellato.core.model.HFCalendarEvent
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFTimeOffRequest
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.writeAndPull
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.time.InfoCard
import com.tellato.desktop.util.HFDateFormat
import kotlinx.coroutines.flow.update
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** True when [day] lies from the local day of [startIso] through that of [endIso] (the start alone when the end doesn't parse). */
private fun covers(startIso: String, endIso: String, day: LocalDate): Boolean {
    val start = hfLocalDay(startIso) ?: return false
    val end = hfLocalDay(endIso) ?: start
    return !day.isBefore(start) && !day.isAfter(end)
}

/** Time off on [day], denied requests left out. */
internal fun timeOffOn(requests: List<HFTimeOffRequest>, day: LocalDate): List<HFTimeOffRequest> =
    requests.filter { it.status != "denied" && covers(it.startIso, it.endIso, day) }

/** Events on [day] that the user may see: admins all, others those open to everyone or naming them. */
internal fun eventsOn(events: List<HFCalendarEvent>, currentUserId: String, isAdmin: Boolean, day: LocalDate): List<HFCalendarEvent> =
    events.filter { e ->
        (isAdmin || e.eligibleAssignees.isEmpty() || currentUserId in e.eligibleAssignees) && covers(e.startIso, e.endIso, day)
    }

internal fun setEditingPlane(editingPlane: MutableState<HFPlane?>, plane: HFPlane) {
    editingPlane.value = plane
}

internal fun setAddingEventDate(addingEventDate: MutableState<LocalDate?>, day: LocalDate?) {
    addingEventDate.value = day
}

internal fun setEditingEvent(editingEvent: MutableState<HFCalendarEvent?>, event: HFCalendarEvent) {
    editingEvent.value = event
}

/** Writes a schedule change and pulls; a failure shows as the shop's write error. */
private suspend fun scheduleWrite(event: String, write: suspend () -> Unit) {
    val r = SharedStore.writeAndPull(event, write)
    if (r is SharedStore.CreateResult.Error) SharedStore._state.update { it.copy(writeError = r.message) }
}

internal suspend fun decideTimeOff(r: HFTimeOffRequest, approve: Boolean) = scheduleWrite("time_off_saved") {
    val reviewer = SharedStore.state.value.currentUser?.displayName ?: "Admin"
    SharedStore.cloud.decideTimeOffRequest(r.id, if (approve) "approved" else "denied", reviewer, System.currentTimeMillis())
}

internal suspend fun softDeleteTimeOff(r: HFTimeOffRequest) = scheduleWrite("time_off_saved") {
    SharedStore.cloud.softDeleteTimeOffRequest(r.id)
    SharedStore.logAudit("time_off", r.id, "deleted", "Deleted time off from " + r.startIso + " to " + r.endIso)
}

internal suspend fun softDeleteEvent(e: HFCalendarEvent) = scheduleWrite("calendar_event_saved") {
    SharedStore.cloud.softDeleteCalendarEvent(e.id)
    SharedStore.logAudit("calendar_event", e.id, "deleted", "Deleted calendar event \"" + e.title + "\"")
}

internal suspend fun updateEvent(e: HFCalendarEvent) = scheduleWrite("calendar_event_saved") { SharedStore.cloud.updateCalendarEvent(e) }

/** "12/17/2026 – 12/22/2026", or one date when both are the same day. */
internal fun dateSpan(startIso: String, endIso: String): String {
    val start = HFDateFormat.isoToUS(startIso)
    val end = HFDateFormat.isoToUS(endIso)
    return if (start == end || end.isBlank()) start else "$start – $end"
}

/** What happens on one day: planes arriving and due, time off, events, and what the user may do with them. */
@Composable
internal fun DayDetail(
    day: LocalDate,
    arrivals: List<HFPlane>,
    deadlines: List<HFPlane>,
    timeOff: List<HFTimeOffRequest>,
    events: List<HFCalendarEvent>,
    isAdmin: Boolean,
    canEditCalendar: Boolean,
    currentUserId: String,
    onEditPlane: ((HFPlane) -> Unit)?,
    onDecideTimeOff: (HFTimeOffRequest, Boolean) -> Unit,
    onDeleteTimeOff: (HFTimeOffRequest) -> Unit,
    onAddEvent: () -> Unit,
    onDeleteEvent: (HFCalendarEvent) -> Unit,
    onEditEvent: (HFCalendarEvent) -> Unit,
    canAddEvent: Boolean,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d")), style = MaterialTheme.typography.titleMedium)
            holidayLabel(day)?.let { Text(it, color = HFColors.statusPurple) }
            if (canAddEvent) TextButton(onAddEvent) { Text(t("Add event")) }
        }
        planeRows(t("Arriving"), arrivals, onEditPlane)
        planeRows(t("Due out"), deadlines, onEditPlane)
        if (timeOff.isNotEmpty()) item { Text(t("Time off"), style = MaterialTheme.typography.titleSmall) }
        items(timeOff, key = { it.id }) { r ->
            InfoCard(r.requesterName, listOf(dateSpan(r.startIso, r.endIso), t(r.status.replaceFirstChar { it.uppercase() }), r.reason)) {
                if (isAdmin && r.status == "pending") {
                    TextButton({ onDecideTimeOff(r, true) }) { Text(t("Approve")) }
                    TextButton({ onDecideTimeOff(r, false) }) { Text(t("Deny")) }
                }
                if (isAdmin || r.requesterAuthUserId == currentUserId) TextButton({ onDeleteTimeOff(r) }) { Text(t("Delete")) }
            }
        }
        if (events.isNotEmpty()) item { Text(t("Events"), style = MaterialTheme.typography.titleSmall) }
        items(events, key = { it.id }) { e ->
            InfoCard(e.title, listOf(dateSpan(e.startIso, e.endIso), e.tail, e.description)) {
                if (canEditCalendar) {
                    TextButton({ onEditEvent(e) }) { Text(t("Edit")) }
                    TextButton({ onDeleteEvent(e) }) { Text(t("Delete")) }
                }
            }
        }
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.planeRows(title: String, planes: List<HFPlane>, onEditPlane: ((HFPlane) -> Unit)?) {
    if (planes.isEmpty()) return
    item { Text(title, style = MaterialTheme.typography.titleSmall) }
    items(planes, key = { title + it.id }) { p -> PlaneRow(p, onEditPlane) }
}

@Composable
private fun PlaneRow(p: HFPlane, onEditPlane: ((HFPlane) -> Unit)?) {
    val due = listOfNotNull(
        p.arrivalDate?.let { t("Arrives %s", HFDateFormat.isoToUS(it)) },
        p.deadlineDate?.let { t("Due %s", HFDateFormat.isoToUS(it)) },
    ).joinToString(" · ")
    InfoCard(p.tailNumber, listOf(p.displayName, due)) {
        if (onEditPlane != null) TextButton({ onEditPlane(p) }) { Text(t("Edit")) }
    }
}

/** The planes in the hangar or on their way: an arrival set and no deadline passed, by arrival. */
@Composable
internal fun InHangarSidebar(planes: List<HFPlane>, onEditPlane: ((HFPlane) -> Unit)?) {
    val today = LocalDate.now()
    val inHangar = planes.filter { p ->
        hfLocalDay(p.arrivalDate ?: "") != null && p.deadlineDate?.let(::hfLocalDay)?.isBefore(today) != true
    }.sortedBy { it.arrivalDate }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(t("In the hangar"), style = MaterialTheme.typography.titleMedium) }
        if (inHangar.isEmpty()) item { Text(t("No planes scheduled."), color = HFColors.onSurfaceMuted) }
        items(inHangar, key = { it.id }) { p -> PlaneRow(p, onEditPlane) }
    }
}
