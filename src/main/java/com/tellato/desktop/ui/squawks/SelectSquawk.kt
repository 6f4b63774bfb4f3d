/*
 * Callback that makes the captured squawk the single selected item by writing its id to
 * selectedId.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState

import com.tellato.core.model.HFSquawk

internal class SelectSquawk(private val sq: HFSquawk, private val selectedId: MutableState<String>) : () -> Unit {
    override fun invoke() { selectedId.value = sq.id }
}
