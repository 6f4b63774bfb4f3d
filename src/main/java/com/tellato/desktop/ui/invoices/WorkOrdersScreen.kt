package com.tellato.desktop.ui.invoices

import androidx.compose.foundation.clickable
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
import com.tellato.desktop.data.model.HFWorkOrder
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.HFNum

/** CC Work Orders: open, awaiting invoice and finished orders; one opened shows its details and invoices. */
@Composable
fun WorkOrdersScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    var selectedId by remember { mutableStateOf<String?>(null) }
    val groups = listOf<Pair<String, (HFWorkOrder) -> Boolean>>(
        t("Open") to { it.isOpen }, t("Awaiting invoice") to { it.awaitingInvoice }, t("Finished") to { it.isFinished },
    )
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (shop.workOrders.isEmpty()) item { Text(t("No work orders yet."), color = HFColors.onSurfaceMuted) }
        groups.forEach { (title, inGroup) ->
            val orders = shop.workOrders.filter(inGroup)
            if (orders.isNotEmpty()) item { Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp)) }
            items(orders, key = { it.id }) { wo ->
                Card(Modifier.fillMaxWidth().clickable { selectedId = if (selectedId == wo.id) null else wo.id }) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text("${wo.label} · ${wo.title}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            Text(wo.statusLabel, color = if (wo.isOpen) HFColors.statusOrange else HFColors.onSurfaceSecondary)
                        }
                        Text(wo.metaLine(customerOf(shop, wo.customerId)?.name), color = HFColors.onSurfaceSecondary)
                        if (selectedId == wo.id) {
                            listOf(wo.description, wo.notes).filter { it.isNotBlank() }.forEach { Text(it) }
                            wo.authorizedAmountCents?.let { Text(t("Authorized %s", HFNum.money(it))) }
                            val invoices = shop.invoices.filter { it.workOrderId == wo.id }
                            if (invoices.isEmpty()) Text(t("No invoices on this order."), color = HFColors.onSurfaceMuted)
                            invoices.forEach { Text("${title(it)} · ${it.statusLabel} · ${HFNum.money(it.totalCents)}") }
                        }
                    }
                }
            }
        }
    }
}
