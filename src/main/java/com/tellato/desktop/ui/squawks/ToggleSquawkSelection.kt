/*
 * Callback that toggles the captured squawk's id in the selected set, removing it if present and
 * adding it otherwise, without touching select mode.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState

import com.tellato.core.model.HFSquawk

import kotlin.collections.minus
import kotlin.collections.plus

internal class ToggleSquawkSelection(private val sq: HFSquawk, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() { selectedIds.value = if (selectedIds.value.contains(sq.id)) selectedIds.value - sq.id else selectedIds.value + sq.id }
}
