/*
 * Saves a plane's edited arrival and deadline text through SharedStore, then clears the saving
 * flag.
 */
package com.tellato.desktop.ui.planes

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.updatePlane

suspend fun saveScheduleCard(
    plane: HFPlane,
    arrivalText: MutableState<String>,
    deadlineText: MutableState<String>,
    saving: MutableState<Boolean>,
) {

    // Blank input becomes null rather than an empty string.
    val arrival = scheduleCardArrivalText(arrivalText).ifBlank { null }
    val deadline = scheduleCardDeadlineText(deadlineText).ifBlank { null }

    // A missing outline is sent as white.
    SharedStore.updatePlane(plane.id, plane.tailNumber, plane.displayName, plane.outlineHex ?: "#FFFFFF", arrival, deadline)
    scheduleCardSetSaving(saving, false)
}
