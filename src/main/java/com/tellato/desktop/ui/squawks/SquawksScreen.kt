package com.tellato.desktop.ui.squawks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors

/** CC Squawk Lists: a plane picked by its chip, and its squawk panel. */
@Composable
fun SquawksScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    val planeTail = remember { mutableStateOf("") }
    val plane = shop.planes.firstOrNull { it.tailNumber == planeTail.value }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlaneChips(shop.planes, planeTail) } }
        shop.writeError?.let { item { Text(it, color = HFColors.statusRed) } }
        item {
            when {
                shop.planes.isEmpty() -> Text(t("No planes yet."), color = HFColors.onSurfaceMuted)
                plane == null -> Text(t("Pick a plane to see its squawks."), color = HFColors.onSurfaceMuted)
                else -> SquawkPanel(plane, auth)
            }
        }
    }
}
