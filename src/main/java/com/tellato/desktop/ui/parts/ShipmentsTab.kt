/*
 * Lists the org's shipment trackers for one direction and adds new ones. ShipmentsTab collects
 * rows and live-status flags from HFShipmentsStore and a shipments revision from HFFeatureEvents.
 * It reloads whenever the org or that revision changes and runs each row action through one helper
 * that shows the returned message. Add shipment writes a ShipmentPrefill into the shared
 * trackingFor holder, and PartsRoomScreen then shows ShipmentForm. The form sends the filled
 * fields to HFShipmentsStore.add and calls onSaved only when add returns no message.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.tellato.desktop.data.cloud.HFFeatureEvents
import com.tellato.desktop.data.cloud.HFShipmentsStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.launch

/**
 * The chip labels in the form; the chosen string itself is sent to the store as the carrier.
 */
private val carriers = listOf("UPS", "FedEx", "USPS", "DHL", "Other")

/** Shipments (inbound) or Cores & returns (outbound): the org's trackers of that direction. */
@Composable
internal fun ShipmentsTab(auth: AuthState, direction: String, trackingFor: MutableState<ShipmentPrefill?>) {
    // Without an org id, the tab draws nothing at all.
    val orgId = auth.orgId ?: return
    val rows by HFShipmentsStore.rows.collectAsState()
    val rev by HFFeatureEvents.shipments.collectAsState()
    val liveOff by HFShipmentsStore.liveStatusOff.collectAsState()
    val noticeDismissed by HFShipmentsStore.liveNoticeDismissed.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Runs a store call in the screen's scope and shows whatever it returns: a message on failure,
    // or null, which clears the previous one.
    val act = { call: suspend () -> String? -> scope.launch { message = call() } }
    // Reloads on first show and whenever the org or the shipments revision changes. reload's
    // result replaces the message, as the row actions do.
    LaunchedEffect(orgId, rev) { message = HFShipmentsStore.reload(orgId, rev) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the direction is prefilled, so Add from the Cores tab starts an outbound
                // tracker.
                Button({ trackingFor.value = ShipmentPrefill(direction = direction) }) { Text(t("Add shipment")) }
                // refreshFromCarrier gives a Result: a failure shows its exception's message, and
                // success clears the message.
                OutlinedButton({ act { HFShipmentsStore.refreshFromCarrier(orgId).exceptionOrNull()?.message } }) { Text(t("Refresh from carrier")) }
            }
        }
        // The dismissed flag lives in HFShipmentsStore rather than in this composable, so both
        // direction tabs share it and it survives switching tabs.
        if (liveOff && !noticeDismissed) item {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("Live carrier status is off, so these statuses change only when you mark them."), Modifier.weight(1f), color = HFColors.statusYellow)
                    TextButton({ HFShipmentsStore.liveNoticeDismissed.value = true }) { Text(t("Dismiss")) }
                }
            }
        }
        message?.let { item { Text(it, color = HFColors.statusRed) } }
        // Both tabs read the same rows; only rows whose direction equals this tab's string are
        // shown.
        val mine = rows.filter { it.direction == direction }
        if (mine.isEmpty()) item { Text(t("No shipments being tracked."), color = HFColors.onSurfaceMuted) }
        items(mine, key = { it.id }) { s ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("${s.carrier} ${s.trackingNumber}", style = MaterialTheme.typography.titleSmall)
                        // A blank description or counterparty and a null eta are dropped. For
                        // example, description "Starter" with no counterparty but an eta shows
                        // "Starter · Due …"; with none of them set, no second line is drawn.
                        val line = listOfNotNull(s.description.ifBlank { null }, s.counterparty.ifBlank { null }, s.eta?.let { t("Due %s", it) })
                        if (line.isNotEmpty()) Text(line.joinToString(" · "), color = HFColors.onSurfaceSecondary)
                    }
                    // Known status strings get their own label and colour; any other value shows
                    // as Pending.
                    val (label, color) = when (s.status) {
                        "delivered" -> t("Delivered") to HFColors.statusGreen
                        "exception" -> t("Exception") to HFColors.statusRed
                        "out_for_delivery" -> t("Out for delivery") to HFColors.statusBlue
                        "in_transit" -> t("In transit") to HFColors.statusBlue
                        "label_created" -> t("Label created") to HFColors.onSurfaceSecondary
                        else -> t("Pending") to HFColors.onSurfaceMuted
                    }
                    Pill(label, color)
                    // Offered only while the status is not yet delivered.
                    if (s.status != "delivered") TextButton({ act { HFShipmentsStore.markDelivered(s.id) } }) { Text(t("Delivered")) }
                    TextButton({ act { HFShipmentsStore.archive(s.id) } }) { Text(t("Archive")) }
                    TextButton({ act { HFShipmentsStore.delete(s.id) } }) { Text(t("Delete")) }
                }
            }
        }
    }
}

/** A new tracker, filled from [prefill]; [onSaved] runs once it is stored. */
@Composable
internal fun ShipmentForm(auth: AuthState, prefill: ShipmentPrefill, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // Store state is read only for the current user's display name, which is sent with the
    // tracker, or an empty string when there is no user.
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The fields start from the prefill. A form opened from a part request brings a description,
    // the request id and the plane, while Add shipment brings only the direction.
    var carrier by remember { mutableStateOf(prefill.carrier) }
    var number by remember { mutableStateOf(prefill.trackingNumber) }
    var description by remember { mutableStateOf(prefill.description) }
    var counterparty by remember { mutableStateOf(prefill.counterparty) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Any direction other than exactly "inbound" gets the core-or-return title and a To field.
    val inbound = prefill.direction == "inbound"
    AlertDialog(
        onDismiss,
        title = { Text(if (inbound) t("Track a shipment") else t("Track a core or return")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Track stays disabled until a carrier chip is picked and a non-blank tracking
                // number is entered.
                Chips(carriers, carrier, { it }) { carrier = it }
                Field(t("Tracking number"), number, { number = it })
                Field(t("What's in it"), description, { description = it })
                Field(if (inbound) t("From") else t("To"), counterparty, { counterparty = it })
                error?.let { Text(it, color = HFColors.statusRed) }
            }
        },
        confirmButton = {
            Button({
                busy = true
                scope.launch {
                    // add returns a message on failure and null on success. The org, the direction
                    // and the prefill's link ids go along with the typed fields.
                    error = HFShipmentsStore.add(
                        auth.orgId ?: return@launch, prefill.direction, carrier!!, number, description, counterparty,
                        prefill.partRequestId, prefill.partMovementId, prefill.planeId, shop.currentUser?.displayName ?: "",
                    )
                    busy = false
                    // onSaved runs only on success; PartsRoomScreen uses it to close this form and
                    // switch to the tab for the shipment's direction.
                    if (error == null) onSaved()
                }
            }, enabled = !busy && carrier != null && number.isNotBlank()) { Text(t("Track")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel")) } },
    )
}
