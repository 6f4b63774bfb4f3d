package com.tellato.desktop.ui.time

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.tellato.core.model.HFReimbursement
import com.tellato.core.model.HFTimeEntry
import com.tellato.core.model.HFUserProfile
import com.tellato.core.model.accountId
import com.tellato.data.HoursFlag
import com.tellato.desktop.data.ActiveShiftRules
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.HFCloudSyncService
import com.tellato.desktop.data.payroll.PayPeriod
import com.tellato.desktop.data.payroll.PayPeriods
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.HFDateFormat
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate

/** The window of [this] range that holds [today]: the day, the Monday week, the two-week pay period or the month. */
internal fun HoursRange.period(today: LocalDate): PayPeriod = PayPeriods.periodFor(
    when (this) {
        HoursRange.Day -> "daily"
        HoursRange.Week -> "weekly"
        HoursRange.TwoWeeks -> "biweekly"
        HoursRange.Month -> "monthly"
    },
    null, today,
)

internal fun HFTimeEntry.inPeriod(p: PayPeriod): Boolean = runCatching { p.contains(LocalDate.parse(entryDate)) }.getOrDefault(false)

/** Minutes of [entries] in each range around [today], each with the [running] shift's minutes added. */
internal fun periodTotals(entries: List<HFTimeEntry>, today: LocalDate, running: Int): PeriodTotals {
    val sums = HoursRange.entries.map { r -> running + entries.filter { it.inPeriod(r.period(today)) }.sumOf { it.minutesWorked } }
    return PeriodTotals(sums[0], sums[1], sums[2], sums[3])
}

/**
 * The entries as CSV (date, user, plane, minutes, hours, notes and the anomaly flags [cloud] finds),
 * then the approved reimbursements of their users.
 */
internal suspend fun buildCsv(entries: List<HFTimeEntry>, reimbursements: List<HFReimbursement>, cloud: HFCloudSyncService): String {
    val flags = mutableStateOf<List<HoursFlag>>(emptyList())
    loadAnomalyFlags(entries, flags, cloud)
    val users = entries.map { it.userName }.toSet()
    val paid = reimbursements.filter { it.status == "approved" && it.userName in users }
    val rows = listOf(listOf("Date", "User", "Plane", "Minutes", "Hours", "Notes", "Flags")) +
        entries.map { e ->
            listOf(
                e.entryDate, e.userName, e.planeTailNumber.orEmpty(), e.minutesWorked.toString(), "%.2f".format(e.minutesWorked / 60.0),
                e.notes, flags.value.filter { e.id in it.entryIds }.joinToString("; ") { it.message },
            )
        } +
        (if (paid.isEmpty()) emptyList() else listOf(emptyList(), listOf("Reimbursement", "User", "Amount"))) +
        paid.map { listOf(it.description, it.userName, "%.2f".format(it.amountCents / 100.0)) }
    return rows.joinToString("") { row -> row.joinToString(",") { csvField(it) } + "\n" }
}

private fun csvField(s: String): String =
    if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

/**
 * The Hours tab: the time clock, the totals of each range (a range shows its entries), for admins
 * any user or all, the anomaly flags, Export CSV, and for admins the pending corrections and
 * reimbursements.
 */
@Composable
fun HoursScreen(auth: AuthState) {
    val state = SharedStore.state.collectAsState()
    val shop = state.value
    val shift by SharedStore._activeShift.collectAsState()
    val liveTick = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { liveTickLoop(liveTick) }
    var range by remember { mutableStateOf(HoursRange.Week) }
    var selectedUser by remember { mutableStateOf<HFUserProfile?>(null) }
    val anomalyFlags = remember { mutableStateOf<List<HoursFlag>>(emptyList()) }
    val isExporting = remember { mutableStateOf(false) }
    var exportError by remember { mutableStateOf<String?>(null) }
    val decideError = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val me = shop.currentUser
    val uid = me?.accountId.orEmpty()
    // Admins see all or one user; the fetch gives anyone else only their own entries.
    val who = if (auth.isAdmin) selectedUser?.accountId else uid
    val entries = shop.timeEntries.filter { who == null || it.userId == who }
    val now = liveTick.value.let { Instant.now() }
    val openShifts = shop.activeShifts.filter { it.userId != uid } + listOfNotNull(shift?.let { ActiveShiftRules.rowFor(it, uid, "") })
    val running = openShifts.filter { who == null || it.userId == who }.sumOf { ActiveShiftRules.minutesIfEndedAt(it, now) }
    val today = LocalDate.now()
    val totals = periodTotals(entries, today, running)
    val inRange = entries.filter { it.inPeriod(range.period(today)) }.sortedByDescending { it.entryDate }
    LaunchedEffect(inRange) { loadAnomalyFlags(inRange, anomalyFlags, SharedStore.cloud) }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(t("Hours"), style = MaterialTheme.typography.headlineSmall) }
        listOfNotNull(shop.error, shop.writeError, exportError, decideError.value.ifBlank { null }).forEach { message ->
            item { Text(message, color = HFColors.statusOrange) }
        }
        item { TimeClockCard(liveTick.value) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HoursRange.entries.zip(listOf(totals.today, totals.week, totals.biweekly, totals.month)).forEach { (r, minutes) ->
                    FilterChip(r == range, { range = r }, { Text(t(r.label) + "  " + hoursText(minutes)) })
                }
                if (auth.isAdmin) {
                    Text(t("Who"), Modifier.padding(start = 16.dp), color = HFColors.onSurfaceSecondary)
                    ChoiceMenu(listOf(null to t("Everyone")) + shop.users.map { it to it.displayName }, selectedUser) { selectedUser = it }
                }
                OutlinedButton(
                    {
                        isExporting.value = true
                        exportError = null
                        scope.launch {
                            runCatching { exportCsv(selectedUser ?: me.takeIf { !auth.isAdmin }, inRange, state, isExporting) }
                                .onFailure { exportError = t("Couldn't export the CSV: %s", it.message ?: it.toString()) }
                        }
                    },
                    enabled = !isExporting.value,
                ) { ExportButtonContent(isExporting) }
            }
        }
        items(anomalyFlags.value) { f -> Text("⚠ " + f.message, color = HFColors.statusYellow) }
        if (inRange.isEmpty()) item { Text(t("No entries in this range."), color = HFColors.onSurfaceMuted) }
        items(inRange, key = { it.id }) { e ->
            InfoCard(
                e.userName, listOf(HFDateFormat.isoToUS(e.entryDate), e.planeTailNumber ?: t("No plane"), e.notes), hoursText(e.minutesWorked),
            ) {}
        }
        if (auth.isAdmin) {
            val corrections = shop.timeEntryCorrections.filter { it.status == "pending" }
            val reimbursements = shop.reimbursements.filter { it.status == "pending" }
            if (corrections.isNotEmpty()) item { Text(t("Corrections to decide"), style = MaterialTheme.typography.titleMedium) }
            items(corrections, key = { it.id }) { c ->
                val entry = shop.timeEntries.firstOrNull { it.id == c.timeEntryId }
                val change = listOfNotNull(entry?.let { hoursText(it.minutesWorked) }, c.requestedMinutes?.let(::hoursText)).joinToString(" → ")
                InfoCard(c.userName, listOf(entry?.entryDate?.let(HFDateFormat::isoToUS).orEmpty(), c.reason), change) {
                    TextButton({ scope.launch { decidePendingCorrection(c, true, decideError) } }) { Text(t("Approve")) }
                    TextButton({ scope.launch { decidePendingCorrection(c, false, decideError) } }) { Text(t("Reject")) }
                }
            }
            if (reimbursements.isNotEmpty()) item { Text(t("Reimbursements to decide"), style = MaterialTheme.typography.titleMedium) }
            items(reimbursements, key = { it.id }) { r ->
                InfoCard(r.userName, listOf(r.description), "$%.2f".format(r.amountCents / 100.0)) {
                    TextButton({ scope.launch { decidePendingReimbursement(r, true, decideError) } }) { Text(t("Approve")) }
                    TextButton({ scope.launch { decidePendingReimbursement(r, false, decideError) } }) { Text(t("Reject")) }
                }
            }
        }
    }
}

/** A card of [title] with its non-blank [lines] and an [amount] on the right when given, the row's [actions] below. */
@Composable
internal fun InfoCard(title: String, lines: List<String>, amount: String = "", actions: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    lines.filter { it.isNotBlank() }.forEach { Text(it, color = HFColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall) }
                }
                if (amount.isNotEmpty()) Text(amount, color = HFColors.statusGreen)
            }
            Row { actions() }
        }
    }
}
