/*
 * Callback that asks SharedStore to set the captured squawk's status, by id, to "open".
 */
package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore

internal class MarkSquawkOpen(private val sq: HFSquawk) : () -> Unit {
    override fun invoke() { SharedStore.updateSquawkStatus(sq.id, "open") }
}
