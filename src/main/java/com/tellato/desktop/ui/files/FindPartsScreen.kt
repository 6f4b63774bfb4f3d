package com.tellato.desktop.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.tellato.data.ManualSearchHit
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.guided.openManualPage
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.hfSafeMessage
import kotlinx.coroutines.launch

/** Control Center's Find Parts: a part number searched in the shop's manuals; a hit opens its manual at its page. */
@Composable
@Suppress("UNUSED_PARAMETER")
fun FindPartsScreen(auth: AuthState) {
    val shop by SharedStore.state.collectAsState()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var searched by remember { mutableStateOf<String?>(null) }
    var hits by remember { mutableStateOf(emptyList<ManualSearchHit>()) }
    var error by remember { mutableStateOf<String?>(null) }
    val search = search@{
        val org = shop.currentOrgId ?: return@search
        if (query.isBlank()) return@search
        val q = query.trim()
        error = null
        scope.launch {
            runCatching { SharedStore.cloud.findPartInManuals(org, q) }
                .onSuccess { hits = it; searched = q }
                .onFailure { error = hfSafeMessage(it) ?: t("That search didn't go through. Check your connection and try again.") }
        }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    query, { query = it }, Modifier.weight(1f), label = { Text(t("Part number")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { search() }),
                )
                Button({ search() }, enabled = query.isNotBlank()) { Text(t("Search")) }
            }
        }
        error?.let { item { Text(it, color = HFColors.statusRed) } }
        if (searched != null && hits.isEmpty()) item { Text(t("Nothing in the manuals mentions %s.", searched!!), color = HFColors.onSurfaceMuted) }
        items(hits, key = { it.id + ":" + it.pageStart }) { hit ->
            val manual = shop.manuals.firstOrNull { it.id == hit.manualId }
            Card({ if (manual != null) scope.launch { error = null; openManualPage(manual, hit.pageStart ?: 1) { error = it } } }, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(listOfNotNull(hit.referenceCode, hit.title).joinToString(" — "), style = MaterialTheme.typography.titleSmall)
                    val where = listOfNotNull(manual?.title?.ifBlank { null } ?: hit.sourceManualName, manual?.planeTailNumber, hit.pageStart?.let { t("Page %s", it) })
                    Text(where.joinToString(" · "), color = HFColors.onSurfaceSecondary)
                }
            }
        }
    }
}
