/*
 * Callback that asks SharedStore to set the captured squawk's status, by id, to "resolved".
 */
package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore

internal class MarkSquawkResolved(private val sq: HFSquawk) : () -> Unit {
    override fun invoke() { SharedStore.updateSquawkStatus(sq.id, "resolved") }
}
