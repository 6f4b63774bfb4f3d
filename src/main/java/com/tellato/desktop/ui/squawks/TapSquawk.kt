/*
 * Tap handler whose effect depends on select mode: it either toggles the squawk in the
 * multi-selection set or makes it the single selected squawk.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState

import com.tellato.core.model.HFSquawk

import kotlin.collections.minus
import kotlin.collections.plus

internal class TapSquawk(private val sq: HFSquawk, private val selectMode: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>, private val selectedId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // In select mode, selectedId is left as it is; outside select mode, selectedIds is left as
        // it is.
        if (selectMode.value) {
            selectedIds.value = if (selectedIds.value.contains(sq.id)) selectedIds.value - sq.id else selectedIds.value + sq.id
        } else selectedId.value = sq.id
    }
}
