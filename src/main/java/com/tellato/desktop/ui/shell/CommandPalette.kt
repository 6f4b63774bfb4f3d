/*
 * Shows a searchable list of commands in a dialog opened from the shell. It builds the full list
 * from commands(auth, bindings) and narrows it with filterCommands by the typed query on each
 * recomposition. It also keeps a selected index into the narrowed list, which the arrow keys move
 * and a scroll effect follows. Running an entry, by Enter or by a click, first clears
 * Navigation.paletteOpen and then calls the entry's action. Dismissing the dialog only clears the
 * flag.
 */
package com.tellato.desktop.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.ShortcutStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors

/** Ctrl+K: type to filter the [commands]; Up/Down move, Enter runs the entry and closes, Esc closes. */
@Composable
fun CommandPalette(auth: AuthState) {
    // The bindings are collected as state, so the command list is rebuilt from the current
    // bindings whenever they change.
    val bindings by ShortcutStore.bindings.collectAsState()
    var query by remember { mutableStateOf("") }
    // This is an index into shown, not into the full list. It is reset to 0 on every query edit,
    // because the filtered list changes underneath it.
    var selected by remember { mutableIntStateOf(0) }
    // This is recomputed on every recomposition, so shown always matches the current query and
    // bindings.
    val shown = filterCommands(commands(auth, bindings), query)
    val focus = remember { FocusRequester() }
    val list = rememberLazyListState()
    // Closing only flips the shared flag. AppShell then stops composing the palette, which
    // discards query and selected.
    val close = { Navigation.paletteOpen = false }
    // Focus goes to the search field once, when the palette first appears, so typing filters right
    // away.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // This effect is keyed on selected, so each arrow move scrolls the list to the new row. The
    // emptiness check skips scrolling when the query matches nothing.
    LaunchedEffect(selected) { if (shown.isNotEmpty()) list.animateScrollToItem(selected) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {},
        title = {
            OutlinedTextField(
                query, { query = it; selected = 0 },
                Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Keys are handled in the preview pass, so the text field never receives Up,
                    // Down or Enter. Returning true consumes those keys, while any other key
                    // returns false and is typed into the query.
                    when (e.key) {
                        // Down stops at the last row. With an empty list, lastIndex is -1, and
                        // coerceAtLeast(0) keeps the index at 0. For example, with three matches
                        // the index goes 0, 1, 2 and then stays at 2.
                        Key.DirectionDown -> selected = (selected + 1).coerceAtMost(shown.lastIndex.coerceAtLeast(0))
                        Key.DirectionUp -> selected = (selected - 1).coerceAtLeast(0)
                        // getOrNull makes Enter do nothing when nothing matches. The palette is
                        // closed before the action runs, so the action runs with paletteOpen
                        // already false.
                        Key.Enter -> shown.getOrNull(selected)?.let { close(); it.action() }
                        else -> return@onPreviewKeyEvent false
                    }
                    true
                },
                placeholder = { Text(t("Search tabs, actions and tools")) }, singleLine = true,
            )
        },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp), list) {
                // The index i is compared with selected to highlight the keyboard row. A mouse
                // click runs its own entry directly, whatever the keyboard selection is.
                itemsIndexed(shown) { i, c ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(if (i == selected) HFColors.surfaceSelected else Color.Transparent)
                            .clickable { close(); c.action() }.padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(c.icon, contentDescription = null, Modifier.size(18.dp))
                        Column {
                            Text(c.label)
                            // The muted second line appears only for entries whose sublabel is not
                            // empty.
                            if (c.sublabel.isNotEmpty()) Text(c.sublabel, color = HFColors.onSurfaceMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
    )
}
