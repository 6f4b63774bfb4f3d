/*
 * Shows the squawks of one plane, taken from SharedStore's shared state filtered by plane id,
 * along with the tools for working them. Tapping a card selects it for the detail card below the
 * list, and a long press enters a select mode where checkboxes gather ids for a batch delete. The
 * detail card changes status, converts the squawk, uploads and removes photos, and starts
 * troubleshooting, each through helpers that receive the component's MutableStates to update.
 * Photos load through signed URLs on the IO dispatcher. Manual links first resolve a name against
 * the shop's manuals before offering a button.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFManual
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFSquawk
import com.tellato.data.ManualSearchHit
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.HFGapPage
import com.tellato.desktop.data.cloud.HFTroubleshootRun
import com.tellato.desktop.data.deleteSquawks
import com.tellato.desktop.data.signedSquawkPhotoURL
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.parts.ConfirmDialog
import com.tellato.desktop.ui.parts.ListHeader
import com.tellato.desktop.ui.parts.Pill
import com.tellato.desktop.ui.theme.HFChip
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A plane's squawks: add, select (one, or several to delete), work the selected one, its photos and troubleshooting, the list PDF. */
@Composable
fun SquawkPanel(plane: HFPlane, auth: AuthState) {
    // Collecting the store's state recomposes the panel whenever the shared state changes.
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    val items = shop.squawks.filter { it.planeId == plane.id }
    // These selection states are keyed on plane.id, so switching planes clears the selected
    // squawk, select mode and checked ids. An empty string means no squawk is selected.
    val selectedId = remember(plane.id) { mutableStateOf("") }
    val selectMode = remember(plane.id) { mutableStateOf(false) }
    val selectedIds = remember(plane.id) { mutableStateOf(setOf<String>()) }
    val confirmDelete = remember { mutableStateOf<HFSquawk?>(null) }
    var adding by remember { mutableStateOf(false) }
    var confirmDeleteSelected by remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val exporting = remember { mutableStateOf(false) }
    val printing = remember { mutableStateOf(false) }
    val printError = remember { mutableStateOf<String?>(null) }
    // The list PDF (and the owner's approval link) holds the squawks still to be worked.
    val listed = items.filter { it.status != "resolved" && it.status != "convertedToTask" }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // ListHeader receives the select-mode and checked-id states, and it asks for the
            // batch-delete confirmation through its last lambda.
            ListHeader(t("Add squawks"), { adding = true }, selectMode, selectedIds) { confirmDeleteSelected = true }
            // The button stays disabled while exporting is true. saveSquawksPdf receives that
            // state along with printError.
            OutlinedButton({ exporting.value = true; printError.value = null; scope.launch { saveSquawksPdf(plane, listed, exporting, printError) } }, enabled = !exporting.value) {
                Text(if (exporting.value) t("Saving…") else t("Save PDF"))
            }
            OutlinedButton({
                printing.value = true; printError.value = null
                // Print reports into the same printError as Save PDF, so either one replaces the
                // other's message.
                scope.launch { printSquawksPdf(plane, listed, printError, printing) }
            }, enabled = !printing.value) { Text(t("Print")) }
        }
        // Errors from the store, from the last delete and from the last save or print are shown
        // together. Null ones are skipped.
        listOfNotNull(shop.squawkError, deleteError.value, printError.value).forEach { Text(it, color = HFColors.statusRed) }
        if (items.isEmpty()) Text(t("No squawks."), color = HFColors.onSurfaceMuted)
        items.forEach { sq ->
            val colors = if (sq.id == selectedId.value) CardDefaults.cardColors(containerColor = HFColors.surfaceSelected) else CardDefaults.cardColors()
            // combinedClickable splits the gestures: a long press goes to EnterSelectModeWith and
            // a tap goes to TapSquawk, and both receive the selection states.
            Card(Modifier.fillMaxWidth().combinedClickable(
                onLongClick = EnterSelectModeWith(sq, selectMode, selectedIds),
                onClick = TapSquawk(sq, selectMode, selectedIds, selectedId),
            ), colors = colors) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The checkbox ignores the value it is handed and calls the toggle, which
                    // reads membership from selectedIds.
                    if (selectMode.value) Checkbox(sq.id in selectedIds.value, { ToggleSquawkSelection(sq, selectedIds)() })
                    Column(Modifier.weight(1f)) {
                        Text(sq.title, style = MaterialTheme.typography.titleSmall)
                        // The summary joins only the parts that are present: non-blank notes, a
                        // photo count above zero, and the owner's decision. For example, a squawk
                        // with no notes, two photos and an approval shows the photo text and the
                        // owner label joined by " · ".
                        val about = listOfNotNull(sq.notes.ifBlank { null }, sq.photos.size.takeIf { it > 0 }?.let { t("Photos: %d", it) }, ownerLabel(sq))
                        if (about.isNotEmpty()) Text(about.joinToString(" · "), color = HFColors.onSurfaceSecondary, maxLines = 1)
                    }
                    // In select mode, Details sets the selected squawk through SelectSquawk,
                    // separately from the card tap.
                    if (selectMode.value) TextButton(SelectSquawk(sq, selectedId)) { Text(t("Details")) }
                    statusOf(sq.status).let { (label, color) -> Pill(label, color) }
                }
            }
        }
        // The detail card appears only while the selected id matches a squawk still in this
        // plane's list, so deleting that squawk hides it.
        items.firstOrNull { it.id == selectedId.value }?.let { SquawkDetail(it, confirmDelete) }
    }
    // The dialog gets every plane of the shop, with this plane's tail preselected.
    if (adding) AddSquawksDialog(shop.planes, plane.tailNumber) { adding = false }
    confirmDelete.value?.let { sq ->
        ConfirmDialog(t("Delete the squawk \"%s\"?", sq.title), { confirmDelete.value = null }) {
            confirmDelete.value = null
            // Whatever deleteSquawks returns replaces deleteError, so a null result clears an
            // earlier message.
            scope.launch { deleteError.value = SharedStore.deleteSquawks(setOf(sq.id)) }
        }
    }
    if (confirmDeleteSelected) {
        ConfirmDialog(t("Delete %d squawks?", selectedIds.value.size), { confirmDeleteSelected = false }) {
            confirmDeleteSelected = false
            // The ids are read before select mode and the checked set are reset, so the coroutine
            // still deletes what was checked.
            val ids = selectedIds.value
            selectMode.value = false; selectedIds.value = emptySet()
            scope.launch { deleteError.value = SharedStore.deleteSquawks(ids) }
        }
    }
}

/** The selected squawk: its status, convert and delete, photos, and troubleshooting. */
@Composable
private fun SquawkDetail(sq: HFSquawk, confirmDelete: MutableState<HFSquawk?>) {
    val scope = rememberCoroutineScope()
    // All of these are keyed on sq.id. Selecting another squawk therefore starts with none of the
    // previous one's upload state, dialogs, note or troubleshooting results.
    val uploadError = remember(sq.id) { mutableStateOf<String?>(null) }
    val uploading = remember(sq.id) { mutableStateOf(false) }
    val lightboxPath = remember(sq.id) { mutableStateOf<String?>(null) }
    val confirmRemove = remember(sq.id) { mutableStateOf<String?>(null) }
    val busy = remember(sq.id) { mutableStateOf(false) }
    val note = remember(sq.id) { mutableStateOf<String?>(null) }
    val pages = remember(sq.id) { mutableStateOf<List<HFGapPage>>(emptyList()) }
    val run = remember(sq.id) { mutableStateOf<HFTroubleshootRun?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(sq.title, style = MaterialTheme.typography.titleMedium)
            listOfNotNull(sq.notes.ifBlank { null }, sq.reportedByUserName?.let { t("Reported by %s", it) }, ownerLabel(sq))
                .forEach { Text(it, color = HFColors.onSurfaceSecondary) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip is shown as selected when the status equals its value, and its click
                // handler comes from the matching Mark helper.
                HFChip(t("Open"), sq.status == "open", MarkSquawkOpen(sq))
                HFChip(t("In progress"), sq.status == "inProgress", MarkSquawkInProgress(sq))
                HFChip(t("Deferred"), sq.status == "deferred", MarkSquawkDeferred(sq))
                HFChip(t("Resolved"), sq.status == "resolved", MarkSquawkResolved(sq))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Conversion is disabled once the squawk has been converted to a task.
                OutlinedButton(ConvertSquawkToTask(sq), enabled = sq.status != "convertedToTask") { Text(t("Convert to task")) }
                OutlinedButton({
                    // The picker runs on the click. An empty pick leaves the upload state
                    // untouched.
                    val files = pickImageFiles()
                    if (files.isNotEmpty()) {
                        uploading.value = true; uploadError.value = null
                        // uploadSquawkPhotos reports back through two callbacks: the first sets
                        // the error, and the trailing one sets uploading.
                        scope.launch { uploadSquawkPhotos(sq, files, { uploadError.value = it }) { uploading.value = it } }
                    }
                }, enabled = !uploading.value) { Text(if (uploading.value) t("Uploading…") else t("Add photos")) }
                // startTroubleshoot receives the busy flag along with the note, missing-page and
                // run states that are shown below.
                OutlinedButton({ scope.launch { startTroubleshoot(busy, note, pages, sq, run) } }, enabled = !busy.value) {
                    Text(if (busy.value) t("Reading the manuals…") else t("Troubleshoot"))
                }
                TextButton(RequestSquawkDelete(sq, confirmDelete)) { Text(t("Delete"), color = HFColors.statusRed) }
            }
            uploadError.value?.let { Text(it, color = HFColors.statusRed) }
            if (sq.photos.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clicking a thumbnail opens the lightbox, and ✕ asks for removal.
                sq.photos.forEach { path -> SquawkThumb(path, { lightboxPath.value = path }) { confirmRemove.value = path } }
            }
            note.value?.let { Text(it, color = HFColors.onSurfaceSecondary) }
            // Each missing page names its manual, or the reference code when no manual is given.
            // An unknown page shows as "?", and the reason is appended after a dash when present.
            pages.value.forEach { p -> Text(t("Missing: %s p. %s", p.manual ?: p.reference_code.orEmpty(), p.page ?: "?") + (p.why?.let { " — $it" } ?: ""), color = HFColors.onSurfaceMuted) }
            if (run.value != null) TroubleshootPanel(run)
        }
    }
    // The lightbox's Remove leads to the same confirmation as ✕ on a thumbnail.
    lightboxPath.value?.let { path -> Lightbox(path, { lightboxPath.value = null }) { confirmRemove.value = path } }
    confirmRemove.value?.let { path ->
        var removeError by remember(path) { mutableStateOf<String?>(null) }
        AlertDialog(
            { confirmRemove.value = null },
            title = { Text(t("Remove this photo?")) },
            text = { removeError?.let { Text(it, color = HFColors.statusRed) } },
            confirmButton = {
                TextButton({
                    // removeSquawkPhoto gets setters for the error, the confirmation and the
                    // lightbox, plus a reader of the lightbox's current path.
                    scope.launch { removeSquawkPhoto(sq, path, { removeError = it }, { confirmRemove.value = it }, { lightboxPath.value }) { lightboxPath.value = it } }
                }) { Text(t("Remove")) }
            },
            dismissButton = { TextButton({ confirmRemove.value = null }) { Text(t("Cancel")) } },
        )
    }
}

/** A photo's thumbnail, read through its signed URL; click to view it, ✕ to remove it. */
@Composable
private fun SquawkThumb(path: String, onOpen: () -> Unit, onRemove: () -> Unit) {
    var bitmap by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // The URL and the bitmap load on IO. A null URL leaves bitmap null, and a new path triggers a
    // reload.
    LaunchedEffect(path) { bitmap = withContext(Dispatchers.IO) { SharedStore.signedSquawkPhotoURL(path)?.let { loadThumbBitmap(it) } } }
    Box {
        bitmap?.let { Image(it, t("Photo"), Modifier.size(72.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onOpen)) }
            ?: Box(Modifier.size(72.dp).clickable(onClick = onOpen))
        TextButton(onRemove, Modifier.align(Alignment.TopEnd).size(32.dp)) { Text("✕") }
    }
}

/** The photo at full size; a failed load says so. */
@Composable
private fun Lightbox(path: String, onClose: () -> Unit, onRemove: () -> Unit) {
    var bitmap by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(path) { mutableStateOf(false) }
    LaunchedEffect(path) {
        // A thrown failure and a null result (no URL or no bitmap) both set failed, which switches
        // the text from Loading… to the failure message.
        runCatching { withContext(Dispatchers.IO) { SharedStore.signedSquawkPhotoURL(path)?.let { loadPhotoBitmap(it) } } }
            .onSuccess { bitmap = it; failed = it == null }.onFailure { failed = true }
    }
    AlertDialog(
        onClose,
        text = {
            bitmap?.let { Image(it, t("Photo"), Modifier.sizeIn(maxWidth = 900.dp, maxHeight = 640.dp)) }
                ?: Text(if (failed) t("Couldn't load the photo.") else t("Loading…"))
        },
        confirmButton = { TextButton(onClose) { Text(t("Close")) } },
        dismissButton = { TextButton(onRemove) { Text(t("Remove"), color = HFColors.statusRed) } },
    )
}

/** The manual that a hit or citation names (by file name or title), among the shop's manuals. */
internal fun manualNamed(name: String?): HFManual? =
    SharedStore.state.value.manuals.firstOrNull { name != null && (it.fileName == name || it.title == name) }

/** A button that opens the named manual at [page], when the shop has that manual. */
@Composable
internal fun ManualLink(label: String, manualName: String?, referenceId: String?, page: Int?) {
    val scope = rememberCoroutineScope()
    // When no manual in the shop matches, the label is shown as plain text instead of a button.
    val manual = manualNamed(manualName)
    if (manual == null) {
        Text(label, color = HFColors.onSurfaceSecondary)
        return
    }
    // A search hit is built from the reference id, using an empty string when it is null, and the
    // page, then passed to openManualHit.
    TextButton({ scope.launch { openManualHit(manual, ManualSearchHit(referenceId.orEmpty(), pageStart = page)) } }) { Text(label) }
}

/**
 * Any decision other than approved or denied, including none, gives null, which the listOfNotNull
 * callers drop.
 */
private fun ownerLabel(sq: HFSquawk) = when (sq.ownerDecision) {
    "approved" -> t("Owner approved")
    "denied" -> t("Owner declined")
    else -> null
}

/**
 * Any status not listed here, including "open", falls to the Open label in blue.
 */
private fun statusOf(status: String) = when (status) {
    "inProgress" -> t("In progress") to HFColors.statusOrange
    "deferred" -> t("Deferred") to HFColors.statusPurple
    "resolved" -> t("Resolved") to HFColors.statusGreen
    "convertedToTask" -> t("Converted to task") to HFColors.onSurfaceMuted
    else -> t("Open") to HFColors.statusBlue
}
