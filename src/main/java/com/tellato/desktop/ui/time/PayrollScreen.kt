/*
 * Builds the payroll view. For each visible user it picks a pay period and splits that user's time
 * entries into pending and approved, by whether a pending correction points at them. It then
 * prices the approved minutes at the user's hourly rate. PayrollScreen reads the shared store,
 * passes each user to payrollRow and draws one card per row. The chip row only changes how many
 * periods back the screen looks.
 */
package com.tellato.desktop.ui.time

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFEmployeePay
import com.tellato.core.model.HFTimeEntry
import com.tellato.core.model.HFTimeEntryCorrection
import com.tellato.core.model.HFUserProfile
import com.tellato.core.model.accountId
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.payroll.PayPeriod
import com.tellato.desktop.data.payroll.PayPeriods
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import java.time.LocalDate

/**
 * [user]'s payroll for [period]: entries with a pending correction are pending, the rest approved
 * and owed at the hourly rate; with no rate the approved minutes are unpriced.
 */
internal fun payrollRow(
    user: HFUserProfile, pay: HFEmployeePay?, period: PayPeriod, entries: List<HFTimeEntry>, corrections: List<HFTimeEntryCorrection>,
): PayrollRowData {
    // Only this user's entries inside the period; everything below, including pendingIds, is drawn
    // from this list.
    val mine = entries.filter { it.userId == user.accountId && it.inPeriod(period) }
    // A pending correction marks its entry pending whoever the entry belongs to; corrections with
    // no entry id are dropped, and duplicates collapse in the set.
    val corrected = corrections.filter { it.status == "pending" }.mapNotNull { it.timeEntryId }.toSet()
    val (pending, approved) = mine.partition { it.id in corrected }
    val approvedMinutes = approved.sumOf { it.minutesWorked }
    val rateCents = pay?.hourlyRateCents
    // Owed example: 450 approved minutes at 2500 cents is 450 / 60 = 7.5 hours, times 2500 = 18750
    // cents, divided by 100 = 187.5. With no rate, owed is 0.0 and all 450 minutes go to unpriced
    // instead.
    return PayrollRowData(
        user, pay, period, mine, approvedMinutes, pending.sumOf { it.minutesWorked },
        owed = rateCents?.let { approvedMinutes / 60.0 * it / 100.0 } ?: 0.0, unpriced = if (rateCents == null) approvedMinutes else 0,
        pendingIds = pending.map { it.id },
    )
}

/** CC Hours / Payroll: a row per user for the pay period picked, counted back from the current one. */
@Composable
fun PayrollScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    var back by remember { mutableStateOf(0) }
    val today = LocalDate.now()
    // Admins see every active user; anyone else sees only their own profile, and sees no one when
    // there is no current user, which leaves only the No users. line.
    val users = shop.users.filter { it.isActive && (auth.isAdmin || it.id == shop.currentUser?.id) }
    val rows = users.map { u ->
        val pay = shop.employeePay.firstOrNull { it.userId == u.accountId }
        // The period is worked out from this user's own pay record: it asks for back + 1 recent
        // periods and takes the last, so back = 0 uses the last of one and back = 3 the last of
        // four.
        payrollRow(u, pay, PayPeriods.recentPeriods(pay, today, back + 1).last(), shop.timeEntries, shop.timeEntryCorrections)
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip index is the back value, so the four labels map to back 0 through 3.
                listOf(t("This period"), t("Last period"), t("2 periods ago"), t("3 periods ago")).forEachIndexed { i, label ->
                    FilterChip(back == i, { back = i }, { Text(label) })
                }
            }
        }
        items(rows, key = { it.user.id }) { r ->
            val money = if (r.pay?.hourlyRateCents == null) t("No rate set") else "$%.2f".format(r.owed)
            // When nothing is pending, an empty string is still passed as the card's third line.
            val pending = if (r.pendingMinutes > 0) t("%s pending a correction", hoursText(r.pendingMinutes)) else ""
            InfoCard(r.user.displayName, listOf(r.period.label(), t("%s approved", hoursText(r.approvedMinutes)), pending), money) {}
        }
        if (rows.isEmpty()) item { Text(t("No users."), color = HFColors.onSurfaceMuted) }
    }
}
