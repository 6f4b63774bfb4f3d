/*
 * Callback that only puts the captured squawk into the confirmDelete state; it deletes nothing
 * itself.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState

import com.tellato.core.model.HFSquawk

internal class RequestSquawkDelete(private val sq: HFSquawk, private val confirmDelete: MutableState<HFSquawk?>) : () -> Unit {
    override fun invoke() { confirmDelete.value = sq }
}
