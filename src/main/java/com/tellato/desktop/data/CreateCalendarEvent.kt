/*
 * Creates a calendar event for the current org: it builds the record, inserts it into local state
 * at once, logs an audit entry, then upserts it to the cloud and emits an org event. If either
 * cloud call fails, the local event is removed and a write error is set. A fresh snapshot is
 * pulled only on success. Nothing happens when no org is selected.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFCalendarEvent
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.update
import kotlin.random.Random

suspend fun SharedStore.createCalendarEvent(
    eventType: String,
    title: String,
    description: String?,
    tail: String?,
    buildingId: String?,
    equipmentId: String?,
    part135Trip: String?,
    startIso: String,
    endIso: String,
    allDay: Boolean,
    eligibleAssignees: List<String>,
) {
    val org = _state.value.currentOrgId ?: return
    val who = _state.value.currentUser?.displayName ?: "User"
    // The id is "ce_" plus the hex of a random int from 0 up to, but not including, 0x7FFF_FFFF,
    // so 255 gives "ce_ff". part135Trip fills both trip135label and destination.
    val rec = HFCalendarEvent(
        id = "ce_" + java.lang.Integer.toHexString(Random.nextInt(0x7FFF_FFFF)),
        orgId = org,
        title = title,
        description = description.orEmpty(),
        startIso = startIso,
        endIso = endIso,
        allDay = allDay,
        eventType = eventType,
        createdBy = who,
        taskId = null,
        trip135label = part135Trip.orEmpty(),
        destination = part135Trip.orEmpty(),
        tail = tail.orEmpty(),
        buildingId = buildingId.orEmpty(),
        equipmentId = equipmentId.orEmpty(),
        eligibleAssignees = eligibleAssignees,
    )
    // Optimistic local insert, kept in start-date order.
    _state.update {
        it.copy(calendarEvents = (it.calendarEvents + rec).sortedWith(CalendarEventStartDateComparator()))
    }
    logAudit("calendar_event", rec.id, "created", "Created calendar event \"" + title + "\"")
    // Cloud mirror so it lands on other devices.
    try {
        cloud.upsertCalendarEvent(rec)
        cloud.emitOrgEvent(org, deviceId, "calendar_event_saved")
    } catch (e: Throwable) {
        // Roll back the optimistic event so the calendar doesn't show a
        // phantom booking that never reached the cloud or other devices.
        _state.update { s ->
            s.copy(
                calendarEvents = s.calendarEvents.filterNot { it.id == rec.id },
                writeError = if (isOfflineError(e))
                    t("That change couldn't be saved because the device is offline. Try again later.")
                else
                    t("TellaTo couldn't save that change."),
            )
        }
        // Returning here skips the snapshot pull after a rollback.
        return
    }
    // This is reached only after both cloud calls succeed.
    pullSnapshot(org)
}
