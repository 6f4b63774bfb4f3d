package com.tellato.desktop.ui.theme

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A chip of a choice, ticked when [selected]. */
@Composable
fun HFChip(text: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected, onClick, label = { Text(text) })
}
