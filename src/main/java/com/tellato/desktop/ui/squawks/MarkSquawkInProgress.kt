/*
 * Callback that asks SharedStore to set the captured squawk's status, by id, to "inProgress".
 */
package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore

internal class MarkSquawkInProgress(private val sq: HFSquawk) : () -> Unit {
    override fun invoke() { SharedStore.updateSquawkStatus(sq.id, "inProgress") }
}
