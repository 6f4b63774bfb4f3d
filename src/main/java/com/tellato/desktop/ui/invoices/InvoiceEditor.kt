package com.tellato.desktop.ui.invoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.accountId
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.data.model.HFInvoiceDraftLine
import com.tellato.desktop.data.model.HFInvoiceJobDraft
import com.tellato.desktop.data.model.HFInvoiceLine
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.HFNum
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * A new draft invoice for a plane and a customer: the plane's unbilled jobs, labour and parts as
 * editable lines, the totals with the shop's sales tax, and Save. [onClose] tells whether it saved.
 */
@Composable
internal fun InvoiceEditor(shop: ShopState, onClose: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var planeId by remember { mutableStateOf<String?>(null) }
    var customerId by remember { mutableStateOf<String?>(null) }
    var lines by remember { mutableStateOf<List<HFInvoiceDraftLine>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(planeId) { lines = planeId?.let { draftLines(it) }.orEmpty() }
    val (subtotal, tax, total) = draftTotals(lines, shop.salesTaxRateMpct)

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t("New draft"), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Picker(t("Plane"), shop.planes.map { it.id to it.tailNumber }, planeId) { planeId = it }
                Picker(t("Customer"), shop.customers.map { it.id to it.name }, customerId) { customerId = it }
            }
            if (planeId != null && lines.isEmpty()) Text(t("Nothing left to bill on this plane."), color = HFColors.onSurfaceMuted)
            lines.forEachIndexed { i, l ->
                fun edit(change: HFInvoiceDraftLine) { lines = lines.toMutableList().also { it[i] = change } }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(l.include, { edit(l.copy(include = it)) })
                    OutlinedTextField(l.description, { edit(l.copy(description = it)) }, Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(l.qty, { edit(l.copy(qty = it, include = l.include || (HFNum.parseQty(it) ?: 0.0) > 0)) }, Modifier.width(90.dp),
                        label = { Text(if (l.sourceType == "part") t("Qty") else t("Hours")) }, singleLine = true)
                    OutlinedTextField(l.rate, { edit(l.copy(rate = it)) }, Modifier.width(110.dp), label = { Text(t("Rate")) }, singleLine = true)
                    Text(HFNum.money(l.amountCents), Modifier.width(90.dp))
                }
            }
            Text(t("Subtotal %s · Tax %s · Total %s", HFNum.money(subtotal), HFNum.money(tax), HFNum.money(total)))
            error?.let { Text(it, color = HFColors.statusRed) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({
                    val plane = planeId
                    if (plane == null) error = t("Pick a plane.")
                    else scope.launch {
                        runCatching { saveDraft(plane, customerId, lines) }
                            .onSuccess { onClose(true) }
                            .onFailure { error = SharedStore.humanize(it, t("Couldn't save the draft.")) }
                    }
                }, enabled = lines.any { it.include }) { Text(t("Save")) }
                OutlinedButton({ onClose(false) }) { Text(t("Cancel")) }
            }
        }
    }
}

@Composable
private fun Picker(label: String, options: List<Pair<String, String>>, selected: String?, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text("$label: " + (options.firstOrNull { it.first == selected }?.second ?: t("choose"))) }
        DropdownMenu(open, { open = false }) {
            options.forEach { (id, name) -> DropdownMenuItem({ Text(name) }, { open = false; onPick(id) }) }
        }
    }
}

/**
 * The lines a new invoice for [planeId] starts with: each finished, unbilled squawk and work log
 * with its logged hours, labour logged on the plane but on no job, and the parts used, in job order.
 */
internal suspend fun draftLines(planeId: String): List<HFInvoiceDraftLine> {
    val shop = SharedStore.state.value
    val order = SharedStore.openWorkOrderForPlane(planeId)
    val rateText = HFNum.field(order?.laborRateCents ?: shop.billingSettings?.defaultLaborRateCents ?: 0)
    val split = SharedStore.billableSplitForInvoice(planeId)
    val work = (split.onJob + split.loose).map { it.draftLine(rateText) }
    val billedDocs = runCatching {
        SharedStore.cloud.fetchInvoiceLines(shop.invoices.filter { it.planeId == planeId }.map { it.id }).groupBy { it.invoiceId }.values.toList()
    }.getOrNull()
    // Time logged on a squawk or work log is billed on that job's own line.
    val general = shop.timeEntries.filter { it.planeId == planeId && it.squawkId == null && it.workLogId == null }.map { null to it.minutesWorked }
    val labour = HFInvoiceJobDraft.labourLines(general, billedDocs, emptySet(), { null }, rateText).orEmpty()
    val parts = runCatching {
        HFInvoiceJobDraft.partLines(
            SharedStore.cloud.fetchPartUsages(planeId), shop.billedSourceIds, shop.partCosts.associateBy { it.partLocationId },
            order?.partsMarkupPct ?: shop.billingSettings?.defaultPartsMarkupPct ?: 0.0, emptyMap(),
        )
    }.getOrElse { listOf(HFInvoiceJobDraft.partsUnreadableLine()) }
    return HFInvoiceJobDraft.order(emptyList(), work, labour, parts)
}

/** Subtotal, sales tax (millipercent of the subtotal) and total of the included lines, in cents. */
internal fun draftTotals(lines: List<HFInvoiceDraftLine>, taxRateMpct: Int?): Triple<Long, Long, Long> {
    val subtotal = lines.filter { it.include }.sumOf { it.amountCents }
    val tax = Math.round(subtotal * (taxRateMpct ?: 0) / 100_000.0)
    return Triple(subtotal, tax, subtotal + tax)
}

/** Saves the included lines as a draft invoice of the plane (and its open work order), then refreshes. */
internal suspend fun saveDraft(planeId: String, customerId: String?, lines: List<HFInvoiceDraftLine>) {
    val shop = SharedStore.state.value
    val org = SharedStore.bootstrappedOrgId ?: error(t("No shop is open."))
    val kept = lines.filter { it.include }
    val (subtotal, tax, total) = draftTotals(kept, shop.salesTaxRateMpct)
    val invoice = HFInvoice(
        id = UUID.randomUUID().toString(), orgId = org, issuedOn = LocalDate.now().toString(),
        terms = shop.billingSettings?.defaultTerms.orEmpty(), planeId = planeId, customerId = customerId,
        workOrderId = SharedStore.openWorkOrderForPlane(planeId)?.id,
        partsCents = kept.filter { it.sourceType == "part" }.sumOf { it.amountCents },
        taxCents = tax, taxRateMpct = shop.salesTaxRateMpct, subtotalCents = subtotal, totalCents = total, balanceCents = total,
        createdByUserId = shop.currentUser?.accountId, createdByUserName = shop.currentUser?.displayName,
    )
    SharedStore.cloud.createInvoice(invoice, kept.mapIndexed { i, l ->
        HFInvoiceLine(
            id = UUID.randomUUID().toString(), orgId = org, invoiceId = invoice.id, description = l.description,
            quantity = HFNum.parseQty(l.qty) ?: 0.0, unitCents = Math.round((HFNum.parseNum(l.rate) ?: 0.0) * 100), amountCents = l.amountCents,
            sourceType = l.sourceType, sourceId = l.sourceId, jobKey = l.jobKey, partNumber = l.partNumber, position = i,
        )
    })
    SharedStore.refresh()
}
