package com.tellato.desktop.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.createTask
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.worklogs.DisplayNameComparator
import com.tellato.desktop.ui.worklogs.Picker
import com.tellato.desktop.ui.worklogs.StoreMessages

/** CC Task Manager: a new task, and every task of the shop with its status and assignee. */
@Composable
fun TaskManagerScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    var title by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var plane by remember { mutableStateOf<HFPlane?>(null) }
    var assignee by remember { mutableStateOf<HFUserProfile?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val users = shop.users.filter { it.isActive }.sortedWith(DisplayNameComparator())
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { StoreMessages() }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(title, { title = it; error = null }, Modifier.fillMaxWidth(), label = { Text(t("New task")) }, singleLine = true)
                    OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text(t("Notes")) })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Picker(plane?.tailNumber ?: t("No plane"), listOf<HFPlane?>(null) + shop.planes, { it?.tailNumber ?: t("No plane") }) { plane = it }
                        Picker(assignee?.displayName ?: t("Unassigned"), listOf<HFUserProfile?>(null) + users, { it?.displayName ?: t("Unassigned") }) { assignee = it }
                        Button({
                            if (title.isBlank()) {
                                error = t("Give the task a title.")
                            } else {
                                SharedStore.createTask(title.trim(), notes.trim(), plane, assignee)
                                title = ""; notes = ""
                            }
                        }) { Text(t("Create")) }
                    }
                    error?.let { Text(it, color = HFColors.statusRed) }
                }
            }
        }
        if (shop.tasks.isEmpty()) item { Text(t("No tasks yet."), color = HFColors.onSurfaceMuted) }
        items(shop.tasks, key = { it.id }) { TaskCard(it, users) }
    }
}
