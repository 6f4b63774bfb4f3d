package com.tellato.desktop.ui.controlcenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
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
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.DocumentImport
import com.tellato.desktop.data.cloud.DueListPlaneTimes
import com.tellato.desktop.data.cloud.HFFileTypeDetector
import com.tellato.desktop.data.cloud.ImportProgress
import com.tellato.desktop.data.cloud.ParsedImport
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.hfSafeMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** PDFs picked in a file chooser; [many] lets several be picked at once. */
internal fun pickPdfs(many: Boolean): List<File> {
    val chooser = JFileChooser().apply { isMultiSelectionEnabled = many; fileFilter = FileNameExtensionFilter("PDF", "pdf") }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyList()
    return chooser.selectedFiles.toList().ifEmpty { listOfNotNull(chooser.selectedFile) }
}

/** A button naming the picked plane (or [none]) that opens the list of planes. */
@Composable
internal fun PlanePicker(tail: String?, planes: List<HFPlane>, none: String, enabled: Boolean = true, onPick: (HFPlane) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }, enabled = enabled) { Text(tail ?: none) }
        DropdownMenu(open, { open = false }) {
            planes.sortedBy { it.tailNumber }.forEach { p -> DropdownMenuItem({ Text(p.tailNumber) }, { onPick(p); open = false }) }
        }
    }
}

/** A due list's aircraft times, offered for the plane: Apply for those who may change them, then its outcome. */
@Composable
internal fun TimesOfferCard(offer: DueListPlaneTimes.Offer, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var outcome by remember(offer) { mutableStateOf<Result<String>?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(offer.prompt, style = MaterialTheme.typography.titleSmall)
            Text(offer.detail, color = HFColors.onSurfaceSecondary)
            outcome?.let { r ->
                Text(r.getOrElse { hfSafeMessage(it) ?: t("Import failed") }, color = if (r.isSuccess) HFColors.statusGreen else HFColors.statusRed)
            }
            if (outcome?.isSuccess != true) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (DocumentImport.canUpdatePlaneTimes()) Button({
                    busy = true
                    scope.launch { outcome = runCatching { DocumentImport.applyTimesOffer(offer) }; busy = false }
                }, enabled = !busy) { Text(t("Apply")) }
                TextButton(onDismiss, enabled = !busy) { Text(t("Not now")) }
            }
        }
    }
}

/**
 * Control Center's Import Due List and Import Work Card / Work Order: a plane and a PDF, imported
 * through [importDocument] with its progress, then the summary and, for a due list, the offer of
 * its aircraft times.
 */
@Composable
internal fun ImportDocumentScreen(auth: AuthState, mode: ImportMode) {
    val state = SharedStore.state.collectAsState()
    val planeTail = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<ImportProgress?>(null) }
    val parseSummary = remember { mutableStateOf<String?>(null) }
    val resultKind = remember { mutableStateOf<ParsedImport.Kind?>(null) }
    val saveMessage = remember { mutableStateOf<String?>(null) }
    val flaggedResult = remember { mutableStateOf(false) }
    val timesOffer = remember { mutableStateOf<DueListPlaneTimes.Offer?>(null) }
    val resultCount = remember { mutableStateOf(0) }
    var dropped by remember { mutableStateOf<DroppedFile?>(null) }

    LaunchedEffect(dropped?.file) {
        val f = dropped?.file ?: return@LaunchedEffect
        val found = withContext(Dispatchers.IO) { HFFileTypeDetector.detect(f) }
        dropped = dropped?.copy(detection = found)
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(t("Plane"))
                PlanePicker(planeTail.value.ifEmpty { null }, state.value.planes, t("Choose a plane"), !busy.value) { planeTail.value = it.tailNumber }
                OutlinedButton({ pickPdfs(false).firstOrNull()?.let { dropped = DroppedFile(it) } }, enabled = !busy.value) { Text(t("Choose PDF…")) }
                dropped?.let { d -> Text(listOfNotNull(d.file.name, d.detection?.kind?.label, d.detection?.detail).joinToString(" · ")) }
            }
        }
        item {
            Button({
                val file = dropped?.file ?: return@Button
                busy.value = true
                error.value = null; saveMessage.value = null; parseSummary.value = null; timesOffer.value = null
                ImportScope.launch {
                    importDocument(
                        mode == ImportMode.DueList, file, auth.orgId, error, busy, progress, state, planeTail,
                        parseSummary, resultKind, saveMessage, flaggedResult, timesOffer, resultCount,
                    )
                }
            }, enabled = !busy.value && dropped != null && planeTail.value.isNotEmpty()) { Text(t("Import")) }
        }
        progress.value?.let { p ->
            item {
                Text(p.message, color = HFColors.onSurfaceSecondary)
                if (p.total > 0) LinearProgressIndicator({ p.current.toFloat() / p.total }, Modifier.fillMaxWidth())
            }
        }
        error.value?.let { item { Text(it, color = HFColors.statusRed) } }
        if (!busy.value && error.value == null) parseSummary.value?.let { item { Text(it, color = HFColors.onSurfaceSecondary) } }
        saveMessage.value?.let { item { Text(it, color = if (flaggedResult.value) HFColors.statusOrange else HFColors.statusGreen) } }
        timesOffer.value?.let { offer -> item { TimesOfferCard(offer) { timesOffer.value = null } } }
    }
}
