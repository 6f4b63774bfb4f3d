package com.tellato.desktop.ui.controlcenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.EmployeeAccessCloud
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.launch

/** CC Users / Roster: the shop's members with role, email and whether they may sign in; Deactivate or Activate. */
@Composable
fun UsersScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    var busyId by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        msg?.let { item { Text(t(it), color = HFColors.statusRed) } }
        items(shop.users.sortedBy { it.displayName.lowercase() }, key = { it.id }) { u ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(u.displayName, style = MaterialTheme.typography.titleSmall)
                        Text(listOfNotNull(t(AuthState.initial().copy(role = u.role).roleLabel), u.email).joinToString(" · "), color = HFColors.onSurfaceSecondary)
                    }
                    Text(if (u.isActive) t("Active") else t("Inactive"), color = if (u.isActive) HFColors.statusGreen else HFColors.statusRed)
                    OutlinedButton({
                        busyId = u.id
                        msg = null
                        scope.launch { msg = setActive(auth, u); busyId = null }
                    }, enabled = busyId == null && u.email != null) { Text(if (u.isActive) t("Deactivate") else t("Activate")) }
                }
            }
        }
    }
}

/** Flips the member's access, then pulls the roster; null, or the refusal to show. */
private suspend fun setActive(auth: AuthState, u: HFUserProfile): String? = try {
    EmployeeAccessCloud.setActive(auth.orgId ?: error(t("No shop is open.")), u.email!!, !u.isActive)
    SharedStore.refresh()
    null
} catch (e: Exception) {
    SharedStore.humanize(e, t("TellaTo couldn't save that change."))
}
