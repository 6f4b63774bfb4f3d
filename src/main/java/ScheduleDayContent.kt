/*
 * Shows the schedule details for the selected day, or the in-hangar sidebar when no day is
 * selected. Content reads the selectedDay state and gathers that day's arrivals, deadlines, time
 * off and events. It passes them to DayDetail along with callbacks. Edit callbacks write into the
 * shared MutableState holders, while decisions and deletions launch coroutines in the given scope.
 */
package com.tellato.desktop.ui.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tellato.core.model.HFCalendarEvent
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFTimeOffRequest
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScheduleDayContent(
    private val arrivalsByDay: Map<LocalDate, List<HFPlane>>,
    private val deadlinesByDay: Map<LocalDate, List<HFPlane>>,
    private val isAdmin: Boolean,
    private val canEditCalendar: Boolean,
    private val currentUserId: String,
    private val scope: CoroutineScope,
    private val planes: List<HFPlane>,
    private val selectedDay: MutableState<LocalDate?>,
    private val timeOffRequests: List<HFTimeOffRequest>,
    private val calendarEvents: List<HFCalendarEvent>,
    private val editingPlane: MutableState<HFPlane?>,
    private val addingEventDate: MutableState<LocalDate?>,
    private val editingEvent: MutableState<HFCalendarEvent?>,
) {
    @Composable
    fun Content() {
        val sel = selectedDay.value
        if (sel != null) {
            // A day with no entry in the map yields an empty list instead of null.
            val arrivals = arrivalsByDay[sel].orEmpty()
            val deadlines = deadlinesByDay[sel].orEmpty()
            val timeOff = timeOffOn(timeOffRequests, sel)
            // Event lookup also receives the current user and admin flag, not just the date.
            val events = eventsOn(calendarEvents, currentUserId, isAdmin, sel)
            // Without edit rights null is passed instead of a callback.
            val onEditPlane = if (canEditCalendar) remember { ({ p: HFPlane -> setEditingPlane(editingPlane, p) }) } else null
            // Callbacks are remembered so they keep their identity across recompositions, and the
            // ones that launch coroutines are keyed on scope so a new scope gets new lambdas.
            DayDetail(
                sel, arrivals, deadlines, timeOff, events, isAdmin, canEditCalendar, currentUserId,
                onEditPlane,
                remember(scope) { { r: HFTimeOffRequest, a: Boolean -> scope.launch { decideTimeOff(r, a) } } },
                remember(scope) { { r: HFTimeOffRequest -> scope.launch { softDeleteTimeOff(r) } } },
                // Reads the selected day when invoked, not when remembered.
                remember { { setAddingEventDate(addingEventDate, selectedDay.value) } },
                remember(scope) { { e: HFCalendarEvent -> scope.launch { softDeleteEvent(e) } } },
                remember { { e: HFCalendarEvent -> setEditingEvent(editingEvent, e) } },
                canEditCalendar,
            )
        } else {
            // Receives the full plane list rather than one day's entries.
            InHangarSidebar(
                planes = planes,
                onEditPlane = if (canEditCalendar) remember { ({ p: HFPlane -> setEditingPlane(editingPlane, p) }) } else null,
            )
        }
    }
}
