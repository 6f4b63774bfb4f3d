/*
 * Drives this machine's time clock from the store's active shift. The card shows whether a shift
 * is running, for how long, and whether lunch is on, and it offers the one next step that fits.
 * Clock in, Lunch out and Lunch in launch store calls on the card's own coroutine scope. Clock out
 * opens a dialog that collects minutes and an optional job per plane, then files them through the
 * store's scope. The helpers turn a shift into running minutes and minutes into h:mm text, and
 * ChoiceMenu is the picker the dialog uses for jobs.
 */
package com.tellato.desktop.ui.time

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.ActiveShift
import com.tellato.desktop.data.ActiveShiftRules
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ShiftPhase
import com.tellato.desktop.data.PlanesWorkedTodayComparator
import com.tellato.desktop.data.clockIn
import com.tellato.desktop.data.clockOut
import com.tellato.desktop.data.lunchIn
import com.tellato.desktop.data.lunchOut
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.shell.JobChoice
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A button showing the picked option's label that opens the list of [options]. */
@Composable
internal fun <T> ChoiceMenu(options: List<Pair<T, String>>, picked: T, onPick: (T) -> Unit) {
    // Whether the dropdown is showing; it opens from the button and closes on dismiss or after a
    // pick.
    var open by remember { mutableStateOf(false) }
    Box {
        // The label is found by equality with picked, so a value that is not among the options
        // shows a dash.
        OutlinedButton({ open = true }) { Text(options.firstOrNull { it.first == picked }?.second ?: "—", maxLines = 1) }
        DropdownMenu(open, { open = false }) {
            // onPick runs first, then the menu closes.
            options.forEach { (value, label) -> DropdownMenuItem({ Text(label) }, { onPick(value); open = false }) }
        }
    }
}

/** Minutes worked so far on [shift], lunch taken off. */
internal fun runningMinutes(shift: ActiveShift): Int =
    ActiveShiftRules.minutesIfEndedAt(ActiveShiftRules.rowFor(shift, shift.userId.orEmpty(), ""), Instant.now())

/** "7:05" for 425 minutes. */
internal fun hoursText(minutes: Int): String = "%d:%02d".format(minutes / 60, minutes % 60)

/**
 * This machine's time clock: Clock in, Lunch out / in by [ShiftPhase], and Clock out giving the
 * minutes to planes and jobs; a new [liveTick] redraws the running time. [extra] adds buttons beside
 * them (Admin Timecard's Cancel shift).
 */
@Composable
internal fun TimeClockCard(liveTick: Int, extra: @Composable RowScope.() -> Unit = {}) {
    // Null when nobody is clocked in on this machine; every branch below depends on this value and
    // on its phase.
    val shift by SharedStore._activeShift.collectAsState()
    // Clock in and the lunch calls run in this scope, which Compose cancels if the card leaves the
    // composition.
    val scope = rememberCoroutineScope()
    var clockingOut by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A local copy, so the null checks below can smart-cast; the delegated shift property
            // cannot be smart-cast.
            val s = shift
            Column(Modifier.weight(1f)) {
                Text(t("Time clock"), style = MaterialTheme.typography.titleMedium)
                if (s == null) Text(t("Not clocked in."), color = HFColors.onSurfaceMuted)
                else {
                    // The start instant is formatted in the system zone as hour, minutes and
                    // AM/PM, e.g. 9:05 AM.
                    val since = DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault()).format(s.startedAt)
                    // Reading liveTick inside the text ties it to the tick, so each new tick
                    // recomposes and runningMinutes measures again against Instant.now(); 425
                    // minutes reads 7:05.
                    Text(t("Clocked in since %s", since) + " · " + hoursText(liveTick.let { runningMinutes(s) }), color = HFColors.statusGreen)
                    if (s.phase == ShiftPhase.OnLunch) Text(t("On lunch"), color = HFColors.statusYellow)
                }
            }
            when {
                s == null -> Button({ scope.launch { SharedStore.clockIn() } }) { Text(t("Clock in")) }
                s.phase == ShiftPhase.OnLunch -> Button({ scope.launch { SharedStore.lunchIn() } }) { Text(t("Lunch in")) }
                else -> OutlinedButton({ scope.launch { SharedStore.lunchOut() } }) { Text(t("Lunch out")) }
            }
            // Clock out appears for any running shift, on lunch or not, and only opens the dialog;
            // nothing is filed until the dialog is confirmed.
            if (s != null) Button({ clockingOut = true }) { Text(t("Clock out")) }
            extra()
        }
    }
    // The dialog sits outside the Card, and both Cancel and Clock out clear clockingOut.
    if (clockingOut) ClockOutDialog { clockingOut = false }
}

/**
 * The plane candidates, most worked today first, each with its minutes and a job (its open squawks
 * and work logs); Clock out files them as [SharedStore.PlaneSplit]s.
 */
@Composable
private fun ClockOutDialog(onDismiss: () -> Unit) {
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Typed minutes per plane id, kept as text that holds only digits.
    val minutes = remember { mutableStateMapOf<String, String>() }
    // The job picked per plane id; a missing entry and a null entry both mean no specific job.
    val jobs = remember { mutableStateMapOf<String, JobChoice?>() }
    // Today's local date as ISO yyyy-MM-dd text, compared below as a prefix of each work log's
    // updatedAt string.
    val today = LocalDate.now().toString()
    // Each plane is paired with the count of its work logs whose updatedAt starts with today's
    // date, and the comparator then orders the candidates.
    val candidates = shop.planes.map { p ->
        SharedStore.PlaneCandidate(p, shop.workLogs.count { it.planeId == p.id && it.updatedAt?.startsWith(today) == true })
    }.sortedWith(PlanesWorkedTodayComparator())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Clock out")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("Minutes on each plane; the clock's total is shared out in these proportions."), color = HFColors.onSurfaceSecondary)
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(candidates, key = { it.plane.id }) { c ->
                        val p = c.plane
                        // Jobs offered for this plane: its squawks that are open or inProgress,
                        // followed by its work logs not yet done.
                        val choices = shop.squawks.filter { it.planeId == p.id && (it.status == "open" || it.status == "inProgress") }
                            .map { JobChoice(it.title, "squawk", squawkId = it.id) } +
                            shop.workLogs.filter { it.planeId == p.id && it.status != "done" }.map { JobChoice(it.title, "workLog", workLogId = it.id) }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(p.tailNumber, Modifier.width(90.dp), style = MaterialTheme.typography.titleSmall)
                            // Non-digits are stripped as they are typed, so 1h30 becomes 130.
                            OutlinedTextField(minutes[p.id].orEmpty(), { minutes[p.id] = it.filter(Char::isDigit) }, Modifier.width(110.dp), label = { Text(t("Minutes")) }, singleLine = true)
                            // The null option comes first, and it is what an unpicked plane shows,
                            // because jobs[p.id] is then null too.
                            ChoiceMenu(listOf(null to t("No specific job")) + choices.map { it to it.label }, jobs[p.id]) { jobs[p.id] = it }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button({
                // Every candidate becomes a split, even untouched ones; blank text, or digits too
                // long for an Int, count as 0 minutes.
                val splits = candidates.map { c ->
                    val job = jobs[c.plane.id]
                    SharedStore.PlaneSplit(c.plane.id, c.plane.tailNumber, minutes[c.plane.id]?.toIntOrNull() ?: 0, job?.workLogId, job?.squawkId)
                }
                // With no bootstrapped org nothing is filed, but the dialog still closes.
                val org = SharedStore.bootstrappedOrgId
                // The store's scope, so leaving the dialog doesn't stop the clock-out.
                if (org != null) SharedStore.scope.launch { SharedStore.clockOut(SharedStore._activeShift.value, splits, org) }
                // Closing does not wait for clockOut, which keeps running in the store's scope.
                onDismiss()
            }) { Text(t("Clock out")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel")) } },
    )
}
