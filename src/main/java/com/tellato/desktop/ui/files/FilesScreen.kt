package com.tellato.desktop.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFManual
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.SharedStore.ReindexStatus
import com.tellato.desktop.data.cloud.HFFileTypeDetector
import com.tellato.desktop.data.reindexManualJob
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.guided.openManualPage
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.hfSafeMessage
import kotlinx.coroutines.launch

/** The shop's manuals by plane (their own and those attached to it), the rest under "No plane". */
@Composable
fun FilesScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    val counts by SharedStore._manualReferenceCounts.collectAsState()
    val reindex by SharedStore._reindexStatus.collectAsState()
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var attaching by remember { mutableStateOf<HFManual?>(null) }
    val planes = shop.planes.sortedBy { it.tailNumber }
    val onPlane = { m: HFManual, p: HFPlane -> m.planeId == p.id || shop.manualAssignments.any { it.manualId == m.id && it.planeId == p.id } }
    val groups = planes.map { p -> p.tailNumber to shop.manuals.filter { onPlane(it, p) } }.filter { it.second.isNotEmpty() } +
        (t("No plane") to shop.manuals.filter { m -> planes.none { onPlane(m, it) } }).let { if (it.second.isEmpty()) emptyList() else listOf(it) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(t("Files"), style = MaterialTheme.typography.headlineSmall) }
        error?.let { item { Text(it, color = HFColors.statusRed) } }
        groups.forEach { (label, manuals) ->
            item { Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp)) }
            items(manuals.sortedBy { it.title.ifBlank { it.fileName } }, key = { label + it.id }) { m ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(m.title.ifBlank { m.fileName }, style = MaterialTheme.typography.titleSmall)
                            val kind = HFFileTypeDetector.Kind.entries.firstOrNull { it.manualKind == m.kind }?.label ?: m.kind.orEmpty()
                            Text(listOf(kind, t("%s sections", counts[m.id] ?: 0)).filter { it.isNotEmpty() }.joinToString(" · "), color = HFColors.onSurfaceSecondary)
                            when (val s = reindex[m.id]) {
                                ReindexStatus.Downloading -> Text(t("Downloading…"), color = HFColors.onSurfaceSecondary)
                                is ReindexStatus.Scanning -> Text(t("Extracting text — page %1\$s of %2\$s", s.current, s.total), color = HFColors.onSurfaceSecondary)
                                is ReindexStatus.Uploading -> Text(t("Indexing sections…") + " ${s.done}/${s.total}", color = HFColors.onSurfaceSecondary)
                                is ReindexStatus.Success -> Text(t("Found %s sections", s.count), color = HFColors.statusGreen)
                                is ReindexStatus.Failed -> Text(s.message, color = HFColors.statusRed)
                                null -> {}
                            }
                        }
                        OutlinedButton({ error = null; scope.launch { openManualPage(m, 1) { error = it } } }) { Text(t("Open")) }
                        if (auth.canImportFiles) {
                            OutlinedButton({ attaching = m }) { Text(t("Attach to a plane")) }
                            OutlinedButton({
                                val org = shop.currentOrgId
                                if (org != null && SharedStore.reindexInFlight.add(m.id)) SharedStore.scope.launch { reindexManualJob(m, org) }
                            }) { Text(t("Re-index")) }
                        }
                    }
                }
            }
        }
    }
    attaching?.let { m -> AttachDialog(m, planes.filterNot { onPlane(m, it) }) { attaching = null } }
}

/** Picks one of [planes] and attaches [manual] to it; the dialog stays open with the reason when that fails. */
@Composable
private fun AttachDialog(manual: HFManual, planes: List<HFPlane>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var picked by remember { mutableStateOf<HFPlane?>(null) }
    var status by remember { mutableStateOf<AttachStatus?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Attach %s to a plane", manual.title.ifBlank { manual.fileName })) },
        text = {
            Column {
                planes.forEach { p ->
                    Row(Modifier.fillMaxWidth().clickable { picked = p }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(picked == p, { picked = p })
                        Text(p.tailNumber)
                    }
                }
                (status as? AttachStatus.Failed)?.let { Text(it.reason ?: t("That didn't save. Check your connection and try again."), color = HFColors.statusRed) }
            }
        },
        confirmButton = {
            TextButton({
                val p = picked ?: return@TextButton
                status = AttachStatus.Loading
                scope.launch {
                    status = runCatching { SharedStore.attachManualsToPlane(p.id, p.tailNumber, listOf(manual.id)) }
                        .fold({ AttachStatus.Done }, { AttachStatus.Failed(hfSafeMessage(it)) })
                    if (status == AttachStatus.Done) onDismiss()
                }
            }, enabled = picked != null && status != AttachStatus.Loading) { Text(t("Attach")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel")) } },
    )
}
