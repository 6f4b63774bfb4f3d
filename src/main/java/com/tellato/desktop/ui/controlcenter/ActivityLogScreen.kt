package com.tellato.desktop.ui.controlcenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.HFCloudSyncService
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.equipment.stamp
import com.tellato.desktop.ui.theme.HFColors

/** CC Activity Log: who added, imported or changed what, newest first. */
@Composable
fun ActivityLogScreen(auth: AuthState) {
    var rows by remember { mutableStateOf<List<HFCloudSyncService.AuditEntry>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(auth.orgId) {
        val org = auth.orgId ?: return@LaunchedEffect
        runCatching { SharedStore.cloud.fetchAuditLog(org) }
            .onSuccess { rows = it }
            .onFailure { error = SharedStore.humanize(it, t("Couldn't load the activity log.")) }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { item { Text(it, color = HFColors.statusRed) } }
        if (rows?.isEmpty() == true) item { Text(t("No activity yet."), color = HFColors.onSurfaceMuted) }
        items(rows.orEmpty()) { r ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stamp(r.createdAt), Modifier.width(150.dp), color = HFColors.onSurfaceMuted)
                    Text(r.actorName ?: t("Unknown"), Modifier.width(150.dp), style = MaterialTheme.typography.titleSmall)
                    Text(r.summary, Modifier.weight(1f))
                }
            }
        }
    }
}
