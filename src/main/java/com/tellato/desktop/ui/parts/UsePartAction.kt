/*
 * Callback that clears any stock error and marks its part as the one being used, replacing any
 * part already set.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartLocation

internal class UsePartAction(
    private val part: HFPartLocation,
    private val stockError: MutableState<String?>,
    private val usingPart: MutableState<HFPartLocation?>
) : () -> Unit {
    override fun invoke() {
        stockError.value = null
        usingPart.value = part
    }
}
