/*
 * Draws the parts room: a tab row over five views, with the shelf list built here and the other
 * views handed to the shipment and receiving screens. PartsRoomScreen owns the selected tab and a
 * shared trackingFor holder. The To order and shipment tabs write a ShipmentPrefill into that
 * holder, and any non-null value opens ShipmentForm over whichever tab is shown. The shelf view
 * keeps its selection, dialog and error state in remembered holders that it passes by reference to
 * its row handlers. It sends every change to SharedStore and redraws from the store's collected
 * state. Small shared widgets, also used by the shipment tab, and a blocking AWT file picker come
 * last.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFPartLocation
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.SharedStore.CreateResult
import com.tellato.desktop.data.addPartLocationPhotos
import com.tellato.desktop.data.deletePartLocation
import com.tellato.desktop.data.savePartLocation
import com.tellato.desktop.data.signedPartPhotoURL
import com.tellato.desktop.data.usePartLocation
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.receiving.ReceivingScreen
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.PhotoPrep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.UUID

/** CC Parts: the [PartsRoomTab]s, and the shipment form that Tracking and Add shipment open. */
@Composable
fun PartsRoomScreen(auth: AuthState) {
    // Starts on the shelf; after a shipment is saved, the tab is switched to the list for that
    // shipment's direction.
    var tab by remember { mutableStateOf(PartsRoomTab.OnShelf) }
    // Shared with the To order and shipment tabs: writing a prefill here opens ShipmentForm, and
    // setting it back to null closes it.
    val trackingFor = remember { mutableStateOf<ShipmentPrefill?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The selected index is the enum ordinal, so the tabs appear in PartsRoomTab.entries order
        // and each index matches the tab drawn for it.
        PrimaryTabRow(tab.ordinal) {
            PartsRoomTab.entries.forEach { Tab(it == tab, { tab = it }, text = { Text(t(it.label)) }) }
        }
        Text(t(tab.blurb), color = HFColors.onSurfaceMuted)
        when (tab) {
            PartsRoomTab.OnShelf -> ShelfTab()
            PartsRoomTab.ToOrder -> PartRequestsTab(trackingFor)
            // Both shipment tabs use the same composable. The direction string must match the
            // value stored on shipment rows, since ShipmentsTab filters on it and ShipmentForm
            // checks for "inbound".
            PartsRoomTab.Shipments -> ShipmentsTab(auth, "inbound", trackingFor)
            PartsRoomTab.Cores -> ShipmentsTab(auth, "outbound", trackingFor)
            PartsRoomTab.Receiving -> ReceivingScreen(auth)
        }
    }
    // Sits outside the when, so the form opens whatever tab is selected.
    trackingFor.value?.let { prefill ->
        ShipmentForm(auth, prefill, onDismiss = { trackingFor.value = null }) {
            trackingFor.value = null
            // Jumps to the list where the new tracker will appear: an outbound prefill lands on
            // Cores, and any other direction lands on Shipments.
            tab = if (prefill.direction == "outbound") PartsRoomTab.Cores else PartsRoomTab.Shipments
        }
    }
}

/**
 * Lists the shelf's part locations from SharedStore, with Use, Edit and Delete on each row and a
 * long-press select mode for bulk delete. The row handlers receive the remembered holders
 * themselves, and each non-null holder below opens its dialog.
 */
@Composable
private fun ShelfTab() {
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    val selectMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    val editing = remember { mutableStateOf<HFPartLocation?>(null) }
    val usingPart = remember { mutableStateOf<HFPartLocation?>(null) }
    val confirmDeletePart = remember { mutableStateOf<HFPartLocation?>(null) }
    val stockError = remember { mutableStateOf<String?>(null) }
    var confirmDeleteSelected by remember { mutableStateOf(false) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // A fresh random id means the part is not yet in shop.partLocations, which is how
            // PartEditor is told the part is new.
            ListHeader(t("Add part"), { editing.value = HFPartLocation(id = UUID.randomUUID().toString()) }, selectMode, selectedIds) {
                confirmDeleteSelected = true
            }
        }
        // One error line for the whole shelf. Use writes to it through its failure callback, and
        // deletes write their result, so a successful delete (null) clears it.
        stockError.value?.let { item { Text(it, color = HFColors.statusRed) } }
        if (shop.partLocations.isEmpty()) item { Text(t("Nothing on the shelf yet."), color = HFColors.onSurfaceMuted) }
        // Keyed by part id so each row keeps its state when the list changes or reorders.
        items(shop.partLocations, key = { it.id }) { part ->
            Card(Modifier.fillMaxWidth().combinedClickable(
                onLongClick = StartSelectModeAction(part, selectMode, selectedIds),
                onClick = SelectOrEditAction(part, selectMode, selectedIds, editing),
            )) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The tick box appears only in select mode and shows whether the part's id is
                    // in selectedIds.
                    if (selectMode.value) Checkbox(part.id in selectedIds.value, { ToggleSelectionAction(part, selectedIds)() })
                    part.photos.firstOrNull()?.let { PartPhoto(it, 48) }
                    Column(Modifier.weight(1f)) {
                        Text(part.partNumber, style = MaterialTheme.typography.titleSmall)
                        Text(t("%d on the shelf", part.quantity), color = HFColors.onSurfaceSecondary)
                    }
                    StockStatus.of(part).let { Pill(it.label, it.color) }
                    TextButton(UsePartAction(part, stockError, usingPart)) { Text(t("Use")) }
                    TextButton(EditPartAction(part, editing)) { Text(t("Edit")) }
                    TextButton(ConfirmDeletePartAction(part, stockError, confirmDeletePart)) { Text(t("Delete")) }
                }
            }
        }
    }
    // isNew compares ids, not objects. An edited existing part keeps its id, while a part from Add
    // has a new UUID that is not yet in the list. Closing sets editing back to null, which removes
    // the dialog.
    editing.value?.let { PartEditor(it, isNew = shop.partLocations.none { p -> p.id == it.id }, stockError) { editing.value = null } }
    usingPart.value?.let { part ->
        var count by remember(part.id) { mutableStateOf("1") }
        // Only a whole number above zero enables Use. For example, " 3 " gives 3, while "0", "-2"
        // or "abc" give null and disable the button, which is why n!! below holds. The dialog
        // closes at once and does not wait for the store call.
        val n = count.trim().toIntOrNull()?.takeIf { it > 0 }
        AlertDialog(
            { usingPart.value = null },
            title = { Text(t("Use %s", part.partNumber)) },
            text = { Field(t("How many"), count, { count = it }) },
            confirmButton = {
                Button({ SharedStore.usePartLocation(part.id, n!!) { stockError.value = it }; usingPart.value = null }, enabled = n != null) { Text(t("Use")) }
            },
            dismissButton = { TextButton({ usingPart.value = null }) { Text(t("Cancel")) } },
        )
    }
    confirmDeletePart.value?.let { part ->
        ConfirmDialog(t("Delete %s from the shelf?", part.partNumber), { confirmDeletePart.value = null }) {
            // The dialog is closed first, then the delete runs. Its returned message, or null on
            // success, replaces the shelf error.
            confirmDeletePart.value = null
            scope.launch { stockError.value = SharedStore.deletePartLocation(part.id) }
        }
    }
    if (confirmDeleteSelected) {
        // The count comes from the selection at the time the dialog is drawn.
        ConfirmDialog(t("Delete %d parts from the shelf?", selectedIds.value.size), { confirmDeleteSelected = false }) {
            confirmDeleteSelected = false
            // The set is captured before the selection is cleared, so the launched deletes still
            // have the ids after select mode ends.
            val ids = selectedIds.value
            selectMode.value = false; selectedIds.value = emptySet()
            scope.launch { stockError.value = ids.firstNotNullOfOrNull { SharedStore.deletePartLocation(it) } }
        }
    }
}

/** Add or edit a shelf part; picked photos are uploaded once the part is saved. */
@Composable
private fun PartEditor(part: HFPartLocation, isNew: Boolean, stockError: MutableState<String?>, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The fields start from the part passed in. remember has no key here, so they are read once,
    // when the dialog opens.
    var partNumber by remember { mutableStateOf(part.partNumber) }
    var quantity by remember { mutableStateOf(part.quantity.toString()) }
    var status by remember { mutableStateOf(StockStatus.of(part.stockStatus)) }
    // Local files picked in this dialog; nothing is uploaded until the part has been saved.
    var photos by remember { mutableStateOf(listOf<File>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Zero is allowed here, unlike in Use. For example, "0" gives 0, while "-1" or a blank field
    // gives null, and null disables Save.
    val qty = quantity.trim().toIntOrNull()?.takeIf { it >= 0 }
    AlertDialog(
        close,
        title = { Text(if (isNew) t("Add part") else t("Edit %s", part.partNumber)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(t("Part number"), partNumber, { partNumber = it })
                Field(t("Quantity on the shelf"), quantity, { quantity = it })
                Chips(StockStatus.entries, status, { it.label }) { status = it }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Photos already stored on the part, drawn from their stored paths; new picks
                    // appear only as file names below.
                    part.photos.forEach { PartPhoto(it, 56) }
                    // pickFiles blocks until the dialog closes. A cancel returns an empty list and
                    // leaves the picks unchanged, and repeated picks add to the list.
                    TextButton({ photos = photos + pickFiles(t("Add photos"), PhotoPrep.pickerExtensions().toList(), true) }) { Text(t("Add photos")) }
                }
                if (photos.isNotEmpty()) Text(photos.joinToString { it.name }, color = HFColors.onSurfaceSecondary)
                error?.let { Text(it, color = HFColors.statusRed) }
            }
        },
        confirmButton = {
            Button({
                // busy disables Save while the request runs, so one click gives one save.
                busy = true
                scope.launch {
                    // Built inside the coroutine from the values at click time. The part number is
                    // trimmed, and qty!! relies on Save being enabled only when qty is non-null.
                    val saved = part.copy(partNumber = partNumber.trim(), quantity = qty!!, stockStatus = status.raw)
                    // An error keeps the dialog open, shows the message and re-enables Save so the
                    // user can try again.
                    when (val r = SharedStore.savePartLocation(saved)) {
                        is CreateResult.Error -> { error = r.message; busy = false }
                        CreateResult.Success -> {
                            if (photos.isNotEmpty()) {
                                // Photos are uploaded only after a successful save, so the part
                                // exists to attach them to. Only the first failure message is
                                // kept, on the shelf's error line, because this dialog closes
                                // next.
                                SharedStore.addPartLocationPhotos(saved.id, photos).failed.firstOrNull()?.let { stockError.value = it }
                            }
                            // Closes after a successful save, even if some photos failed to
                            // upload.
                            close()
                        }
                    }
                }
            }, enabled = !busy && partNumber.isNotBlank() && qty != null) { Text(t("Save")) }
        },
        dismissButton = { TextButton(close) { Text(t("Cancel")) } },
    )
}

/** The first photo of a part, read through its signed URL. */
@Composable
private fun PartPhoto(path: String, sizeDp: Int) {
    // Loads the image for a stored photo path; it is used for row thumbnails and for the editor's
    // photo strip. The bitmap is remembered per path and stays null, drawing nothing, until
    // loading finishes, or for good if signing or loading gives null.
    var bitmap by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        // The signed URL and the download both run on the IO dispatcher. If the path changes, the
        // effect restarts and cancels any load in flight.
        bitmap = withContext(Dispatchers.IO) { SharedStore.signedPartPhotoURL(path)?.let { loadPartPhotoBitmap(it) } }
    }
    bitmap?.let { Image(it, contentDescription = null, Modifier.size(sizeDp.dp).clip(RoundedCornerShape(6.dp))) }
}

/** A tab's add button and, in select mode, the count of the ticked rows with Delete and Done. */
@Composable
internal fun ListHeader(addLabel: String, onAdd: () -> Unit, selectMode: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, onDelete: () -> Unit) {
    // Delete is offered only in select mode and is disabled while nothing is ticked. Done leaves
    // select mode and empties the selection, so the next Select starts with no rows ticked.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onAdd) { Text(addLabel) }
        if (selectMode.value) {
            Text(t("%d selected", selectedIds.value.size))
            TextButton(onDelete, enabled = selectedIds.value.isNotEmpty()) { Text(t("Delete")) }
            TextButton({ setSelectMode(selectMode, false); setSelectedIds(selectedIds, emptySet()) }) { Text(t("Done")) }
        } else {
            TextButton({ setSelectMode(selectMode, true) }) { Text(t("Select")) }
        }
    }
}

/** A coloured status word. */
@Composable
internal fun Pill(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, so the ends are fully round. The background is the
    // text colour at 15% opacity.
    Text(
        text, color = color, style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.15f)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * A labelled, single-line outlined text field that fills the width unless another modifier is
 * passed. The caller owns the text and must store each change from onChange.
 */
@Composable
internal fun Field(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = true)
}

/** One chip per option, the [selected] one ticked. */
@Composable
internal fun <T> Chips(options: List<T>, selected: T?, label: (T) -> String, onPick: (T) -> Unit) {
    // Chips are compared with ==, so a null or absent selected value leaves none ticked. Picking
    // only calls onPick, so the caller must store the choice.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { FilterChip(it == selected, { onPick(it) }, label = { Text(label(it)) }) }
    }
}

/**
 * A yes-or-no dialog whose confirm button always reads Delete. Neither button closes it by itself,
 * so the caller must clear its own open flag in both callbacks.
 */
@Composable
internal fun ConfirmDialog(question: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismiss,
        title = { Text(question) },
        confirmButton = { Button(onConfirm) { Text(t("Delete")) } },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel")) } },
    )
}

/** The system's file dialog, showing files that end in one of [extensions]. */
internal fun pickFiles(title: String, extensions: List<String>, multiple: Boolean): List<File> {
    // No owner frame is passed, so the dialog is not tied to an app window.
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    dialog.isMultipleMode = multiple
    // Matches the extension after a dot, ignoring case. For example, with "jpg" in the list, both
    // a.JPG and b.jpg pass.
    dialog.setFilenameFilter { _, name -> extensions.any { name.endsWith(".$it", ignoreCase = true) } }
    // A LOAD FileDialog is modal, so this call returns only after the user picks files or cancels.
    dialog.isVisible = true
    // files is empty when the dialog is cancelled, which gives an empty list.
    return dialog.files.toList()
}
