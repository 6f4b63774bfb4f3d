package com.tellato.desktop.ui.invoices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.data.model.HFInvoiceLine
import com.tellato.desktop.data.model.HFInvoiceSections
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.HFNum
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.launch

/** CC Invoices: the shop's invoices and quotes, one open with its lines and actions, and new drafts. */
@Composable
fun InvoicesScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    var selectedId by remember { mutableStateOf<String?>(null) }
    var drafting by remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val isError = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ drafting = true; msg.value = "" }, enabled = !drafting) { Text(t("New draft")) }
                OutlinedButton({
                    val csv = InvoiceRules.invoicesCsv(shop.invoices, { id -> customerOf(shop, id)?.name }, { id -> tailOf(shop, id) }, InvoicePdf::isoToShopDate)
                    pickSaveFile("invoices.csv")?.let { saved(it, msg, isError) { f -> f.writeText(csv) } }
                }, enabled = shop.invoices.isNotEmpty()) { Text(t("Save CSV")) }
            }
        }
        if (msg.value.isNotBlank()) item { Text(msg.value, color = if (isError.value) HFColors.statusRed else HFColors.statusGreen) }
        if (drafting) item { InvoiceEditor(shop) { saved -> drafting = false; if (saved) { isError.value = false; msg.value = t("Draft saved.") } } }
        if (shop.invoices.isEmpty()) item { Text(t("No invoices yet."), color = HFColors.onSurfaceMuted) }
        items(shop.invoices, key = { it.id }) { d ->
            Card(Modifier.fillMaxWidth().clickable { selectedId = if (selectedId == d.id) null else d.id; msg.value = "" }) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(title(d), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        Text(listOfNotNull(customerOf(shop, d.customerId)?.name, tailOf(shop, d.planeId)).joinToString(" · "), color = HFColors.onSurfaceSecondary)
                        Text(d.statusLabel + if (d.emailedToCustomer) " · " + t("Emailed") else "", color = if (d.isPaid) HFColors.statusGreen else HFColors.onSurfaceSecondary)
                        Text(HFNum.money(d.totalCents), style = MaterialTheme.typography.titleSmall)
                    }
                    if (selectedId == d.id) InvoiceDetail(auth, shop, d, busy, isError, msg)
                }
            }
        }
    }
}

/** An open invoice: its lines by section, and paid / unpaid, delete, PDF and the QuickBooks actions. */
@Composable
private fun InvoiceDetail(
    auth: AuthState, shop: ShopState, d: HFInvoice,
    busy: MutableState<Boolean>, isError: MutableState<Boolean>, msg: MutableState<String>,
) {
    val scope = rememberCoroutineScope()
    var lines by remember { mutableStateOf<List<HFInvoiceLine>>(emptyList()) }
    LaunchedEffect(d) { lines = runCatching { SharedStore.cloud.fetchInvoiceLines(listOf(d.id)) }.getOrDefault(emptyList()) }
    fun refuse(refusal: String?): Boolean {
        if (refusal != null) { isError.value = true; msg.value = refusal }
        return refusal != null
    }
    fun act(action: suspend () -> Unit) = scope.launch {
        busy.value = true
        runCatching { action(); SharedStore.refresh() }.onFailure { isError.value = true; msg.value = SharedStore.humanize(it, t("That didn't go through.")) }
        busy.value = false
    }

    HFInvoiceSections.group(lines) { it.sourceType }.forEach { (section, rows) ->
        Text(section.second, color = HFColors.onSurfaceMuted, style = MaterialTheme.typography.labelSmall)
        rows.forEach { (_, l) ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(l.description, Modifier.weight(1f))
                Text("${HFNum.fieldNum(l.quantity)} × ${HFNum.money(l.unitCents)}", color = HFColors.onSurfaceSecondary)
                Text(HFNum.money(l.amountCents))
            }
        }
    }
    Text(t("Subtotal %s · Tax %s · Total %s · Owed %s", HFNum.money(d.subtotalCents), HFNum.money(d.taxCents), HFNum.money(d.totalCents), HFNum.money(d.owedCents)))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (InvoiceRules.offersMarkPaid(d)) OutlinedButton({
            if (!refuse(InvoiceRules.markPaidRefusal(d))) act { InvoiceActionsCloud.markPaid(d.id, !d.isPaid, d.totalCents) }
        }, enabled = !busy.value) { Text(if (d.isPaid) t("Mark unpaid") else t("Mark paid")) }
        OutlinedButton({ if (!refuse(InvoiceRules.deleteRefusal(d))) act { InvoiceActionsCloud.delete(d.id) } }, enabled = !busy.value) { Text(t("Delete")) }
        OutlinedButton({
            val customer = customerOf(shop, d.customerId)
            pickSaveFile("${d.label.replace(Regex("[^A-Za-z0-9-]+"), "_").trim('_')}.pdf")?.let {
                saved(it, msg, isError) { f ->
                    InvoicePdf.build(d, lines, shop.exportBusinessName ?: auth.orgName, customer?.name,
                        listOfNotNull(customer?.billingAddress, customer?.email), tailOf(shop, d.planeId), f)
                }
            }
        }) { Text(t("PDF")) }
        Button({ busy.value = true; scope.launch { pushInvoiceDetailed(d, busy, isError, msg) } }, enabled = !busy.value) { Text(t("Push to QuickBooks")) }
        Button({ busy.value = true; scope.launch { sendInvoice(d, busy, isError, msg) } }, enabled = !busy.value) { Text(t("Send from QuickBooks")) }
    }
}

/** "Invoice 1001", or "Invoice —" while it has no number. */
internal fun title(d: HFInvoice) = if (d.invoiceNumber == null) d.label else "${d.typeLabel} ${d.label}"

internal fun customerOf(shop: ShopState, id: String?) = shop.customers.firstOrNull { it.id == id }

internal fun tailOf(shop: ShopState, planeId: String?) = shop.planes.firstOrNull { it.id == planeId }?.tailNumber

/** Asks where to save a file, starting at [name] in the home folder; null when cancelled. */
private fun pickSaveFile(name: String): File? {
    val chooser = JFileChooser().apply { selectedFile = File(System.getProperty("user.home"), name) }
    return if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

private fun saved(file: File, msg: MutableState<String>, isError: MutableState<Boolean>, write: (File) -> Unit) {
    runCatching { write(file) }
        .onSuccess { isError.value = false; msg.value = t("Saved to %s", file.path) }
        .onFailure { isError.value = true; msg.value = t("Couldn't save the file: %s", it.message.orEmpty()) }
}
