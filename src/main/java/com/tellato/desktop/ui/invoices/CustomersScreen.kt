package com.tellato.desktop.ui.invoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.settings.importQuickBooksCustomers
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.launch

/** CC Customers: who the shop bills, with the tails of their work orders; import from QuickBooks. */
@Composable
fun CustomersScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val isError = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Button({ busy.value = true; scope.launch { importQuickBooksCustomers(busy, isError, msg) } }, enabled = !busy.value) {
                Text(t("Import from QuickBooks"))
            }
        }
        msg.value?.let { item { Text(t(it), color = if (isError.value) HFColors.statusRed else HFColors.statusGreen) } }
        if (shop.customers.isEmpty()) item { Text(t("No customers yet."), color = HFColors.onSurfaceMuted) }
        items(shop.customers.sortedBy { it.name.lowercase() }, key = { it.id }) { c ->
            val tails = shop.workOrders.filter { it.customerId == c.id }.map { it.planeTailNumber }.filter { it.isNotBlank() }.distinct()
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(c.name, style = MaterialTheme.typography.titleSmall)
                    listOfNotNull(c.email, c.billingAddress).forEach { Text(it, color = HFColors.onSurfaceSecondary) }
                    Text(if (tails.isEmpty()) t("No aircraft on a work order") else tails.joinToString(", "), color = HFColors.onSurfaceMuted)
                }
            }
        }
    }
}
