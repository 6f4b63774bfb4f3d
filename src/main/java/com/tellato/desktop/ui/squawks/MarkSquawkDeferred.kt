/*
 * Callback that asks SharedStore to set the captured squawk's status, by id, to "deferred".
 */
package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore

internal class MarkSquawkDeferred(private val sq: HFSquawk) : () -> Unit {
    override fun invoke() { SharedStore.updateSquawkStatus(sq.id, "deferred") }
}
