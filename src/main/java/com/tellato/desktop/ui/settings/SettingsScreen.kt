package com.tellato.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.ShortcutStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.shell.Navigation
import com.tellato.desktop.ui.theme.HFColors

/** The Settings tab: the keyboard shortcuts, each with Change (takes the next key), and Reset to defaults. */
@Composable
fun SettingsScreen() {
    val bindings by ShortcutStore.bindings.collectAsState()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(t("Settings"), style = MaterialTheme.typography.headlineSmall) }
        item {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("Keyboard shortcuts"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton({ Navigation.rebinding = null; ShortcutStore.resetDefaults() }) { Text(t("Reset to defaults")) }
            }
        }
        items(ShortcutStore.Action.entries) { action ->
            val waiting = Navigation.rebinding == action
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(t(action.label), Modifier.weight(1f))
                    if (waiting) Text(t("Press a letter or digit…"), color = HFColors.statusYellow)
                    else Text(bindings[action]?.label.orEmpty(), color = HFColors.onSurfaceSecondary)
                    OutlinedButton({ Navigation.rebinding = action }) { Text(t("Change")) }
                }
            }
        }
    }
}
