/*
 * No-argument callback that hands its captured squawk to SharedStore.convertSquawkToTask when
 * invoked.
 */
package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore

internal class ConvertSquawkToTask(private val sq: HFSquawk) : () -> Unit {
    override fun invoke() { SharedStore.convertSquawkToTask(sq) }
}
