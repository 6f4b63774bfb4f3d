package com.tellato.desktop.ui.finances

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.model.HFVisitCosting
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.HFNum

/** CC Finances: what each aircraft cost the shop against what it earned. */
@Composable
fun FinancesScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    var rows by remember { mutableStateOf<List<FinanceRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(shop.invoices, shop.timeEntries) {
        val org = SharedStore.bootstrappedOrgId ?: return@LaunchedEffect
        runCatching { SharedStore.cloud.fetchVisitCosting(org) }
            .onSuccess { rows = it.map(::financeRow); error = null }
            .onFailure { error = SharedStore.humanize(it, t("Couldn't load the finances.")) }
    }
    val money = { dollars: Double -> HFNum.money(Math.round(dollars * 100)) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { item { Text(it, color = HFColors.statusRed) } }
        if (rows?.isEmpty() == true) item { Text(t("No aircraft yet."), color = HFColors.onSurfaceMuted) }
        items(rows.orEmpty()) { r ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(listOfNotNull(r.tail, r.type).joinToString(" · "), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        Text(listOfNotNull(r.visitLabel, r.visitSub).joinToString(" · "), color = HFColors.onSurfaceSecondary)
                        Text(t("Margin %s", money(r.margin)), color = if (r.margin < 0) HFColors.statusRed else HFColors.statusGreen)
                    }
                    Text(t("Invoiced %s (labor %s, parts %s, other %s)", money(r.invoiced), money(r.invLabor), money(r.invParts), money(r.invOther)))
                    Text(t("Labor cost %s · Parts cost %s", money(r.laborCost), money(r.partsCost)), color = HFColors.onSurfaceSecondary)
                    Text(listOfNotNull(
                        t("%s h", "%.1f".format(r.hours)),
                        r.unattributedHours.takeIf { it > 0 }?.let { t("%s h on no job", "%.1f".format(it)) },
                        r.perHour?.let { t("%s per hour", money(it)) },
                        r.vsQuote?.let { t("%s against the quote", money(it)) },
                    ).joinToString(" · "), color = HFColors.onSurfaceMuted)
                }
            }
        }
    }
}

/** The finance rollup of one aircraft's costing. */
internal fun financeRow(c: HFVisitCosting) = FinanceRow(
    tail = c.tailNumber, type = c.aircraftType, visitLabel = c.whenLabel,
    visitSub = listOfNotNull(c.arrivalDate, c.deadlineDate).joinToString(" → ").ifBlank { null }, hasVisit = c.hasVisit,
    quoted = c.quoted, invoiced = c.revenue, invLabor = c.invoicedLabor, invParts = c.invoicedParts, invOther = c.invoicedOther,
    laborCost = c.laborCost, partsCost = c.partsCost, margin = c.margin, hours = c.totalHours,
    unattributedHours = c.unattributedHours, perHour = c.revenuePerApprovedHour,
)
