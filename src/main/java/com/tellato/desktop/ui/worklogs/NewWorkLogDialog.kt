/*
 * Files new work logs. The dialog gathers a plane and any number of title and details drafts.
 * saveNewWorkLogs sends each titled draft to the cloud, announces the change to the org and
 * refreshes the store. Validation happens in the dialog before saving, and a failure comes back as
 * a message string rather than an exception. The dialog stays open, showing that message, until a
 * save succeeds.
 */
package com.tellato.desktop.ui.worklogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFPlane
import com.tellato.core.model.accountId
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.launch

/** Files one work log per titled row on [plane], then pulls the shop's data; answers the error message, or null. */
internal suspend fun saveNewWorkLogs(plane: HFPlane, rows: List<WorkLogDraftEntry>): String? = runCatching {
    // With no shop open this throws, and runCatching below turns the exception into the returned
    // message.
    val org = SharedStore.bootstrappedOrgId ?: error(t("No shop is open."))
    // The creator fields are null when no user is loaded.
    val me = SharedStore.state.value.currentUser
    // One create call per row, in order; if one throws, the later rows are skipped and earlier
    // ones are not undone here. Title and details are trimmed, and every import and manual field
    // is left empty.
    for (row in rows) SharedStore.cloud.createWorkLog(
        orgId = org, planeId = plane.id, planeTailNumber = plane.tailNumber,
        title = row.title.trim(), category = row.category, notes = row.details.trim(),
        referenceCode = null, ataChapter = null, importSourceName = "", isImportedRecord = false,
        manualReferenceId = null, manualPageStart = null, manualPageEnd = null, manualTitle = null, manualSourceManual = null,
        sourceItemNumber = null, createdByUserId = me?.accountId, createdByUserName = me?.displayName, workOrderId = null,
    )
    // The org event goes out once, after all rows, with this device's id.
    SharedStore.cloud.emitOrgEvent(org, SharedStore.deviceId)
    // Refresh runs last, so it completes before the dialog decides whether to close.
    SharedStore.refresh()
}.exceptionOrNull()?.let { SharedStore.humanize(it, t("Couldn't save the work log.")) }

/** A plane and one or more work logs to file on it. */
@Composable
internal fun NewWorkLogDialog(planes: List<HFPlane>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // No plane until one is picked; Save refuses without it.
    var plane by remember { mutableStateOf<HFPlane?>(null) }
    // The dialog starts with one blank draft.
    val rows = remember { mutableStateListOf(WorkLogDraftEntry()) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("New work log")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking a plane also clears any error on screen.
                Picker(plane?.tailNumber ?: t("Pick a plane"), planes, { it.tailNumber }) { plane = it; error = null }
                rows.forEachIndexed { i, row ->
                    OutlinedTextField(row.title, { rows[i] = row.copy(title = it) }, label = { Text(t("Title")) }, singleLine = true)
                    OutlinedTextField(row.details, { rows[i] = row.copy(details = it) }, label = { Text(t("Details")) })
                }
                // New blank drafts go at the end; none is removed here, and blank ones are dropped
                // at save.
                TextButton({ rows.add(WorkLogDraftEntry()) }) { Text(t("Add another")) }
                error?.let { Text(it, color = HFColors.statusRed) }
            }
        },
        confirmButton = {
            Button({
                val p = plane
                // Drafts with a blank title are skipped; details alone do not make a work log.
                val filled = rows.filter { it.title.isNotBlank() }
                when {
                    p == null -> error = t("Pick a plane.")
                    filled.isEmpty() -> error = t("Give the work log a title.")
                    else -> scope.launch {
                        // Save is disabled while the request runs.
                        saving = true
                        error = saveNewWorkLogs(p, filled)
                        saving = false
                        // Closes only on success; on failure the message stays and Save is enabled
                        // again.
                        if (error == null) onDismiss()
                    }
                }
            }, enabled = !saving) { Text(t("Save")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel")) } },
    )
}
