/*
 * Callback that turns on select mode and adds the captured squawk's id to the selected set; an id
 * that is already selected stays in the set only once.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState

import com.tellato.core.model.HFSquawk

import kotlin.collections.plus

internal class EnterSelectModeWith(private val sq: HFSquawk, private val selectMode: MutableState<Boolean>, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() { selectMode.value = true; selectedIds.value = selectedIds.value + sq.id }
}
