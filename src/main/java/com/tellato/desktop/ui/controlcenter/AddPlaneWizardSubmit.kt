/*
 * Runs the final submit of the add-plane wizard: it creates a plane from the entered fields, then
 * fills in dates, inspection, type, times and cycles, and attaches manuals to it. All input and
 * output go through Compose MutableState holders, so the function reads the form values and writes
 * its results back into createdPlaneId, error, step and busy. The calls run in a fixed order:
 * create, find the stored plane by tail, update details, update times, attach manuals, then
 * advance the step. A failed create leaves the step unchanged, while a times or attach failure
 * only records a message and the step still advances.
 */
package com.tellato.desktop.ui.controlcenter

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFManual
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.createPlane
import com.tellato.desktop.data.updatePlane
import com.tellato.desktop.data.updatePlaneTimesAndCycles
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFDateFormat
import com.tellato.desktop.util.hfSafeMessage

/**
 * Being suspend, this must run inside a coroutine; it never sets busy to true itself and only
 * clears it at the end of each create outcome.
 */
internal suspend fun submitNewPlane(
    recalledManuals: List<HFManual>,
    typeSuggestions: List<HFManual>,
    tail: MutableState<String>,
    display: MutableState<String>,
    color: MutableState<String>,
    manufacturer: MutableState<String>,
    model: MutableState<String>,
    serialNumber: MutableState<String>,
    year: MutableState<String>,
    registeredOwner: MutableState<String>,
    engineModel: MutableState<String>,
    propModel: MutableState<String>,
    createdPlaneId: MutableState<String?>,
    arrival: MutableState<String>,
    includeDeadline: MutableState<Boolean>,
    deadline: MutableState<String>,
    incomingInspection: MutableState<String>,
    aircraftType: MutableState<String>,
    airframeHours: MutableState<String>,
    airframeCycles: MutableState<String>,
    hobbs: MutableState<String>,
    tach: MutableState<String>,
    engine1Hours: MutableState<String>,
    engine1Cycles: MutableState<String>,
    engine2Hours: MutableState<String>,
    engine2Cycles: MutableState<String>,
    engine3Hours: MutableState<String>,
    engine3Cycles: MutableState<String>,
    prop1Hours: MutableState<String>,
    prop2Hours: MutableState<String>,
    apuHours: MutableState<String>,
    apuCycles: MutableState<String>,
    selectedTypeManualIds: MutableState<Set<String>>,
    step: MutableState<WizardStep>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val store = SharedStore
    // The ten identity fields are passed as entered, and the type of createPlane's result picks
    // the branch below.
    when (val res = store.createPlane(tail.value, display.value, color.value, manufacturer.value,
        model.value, serialNumber.value, year.value, registeredOwner.value, engineModel.value, propModel.value)) {
        is SharedStore.CreateResult.Success -> {
            val newPlane = store.state.value.planes.firstOrNull {
                // The search uses the entered tail as createPlane stores it, trimmed and uppercased.
                // If no stored plane matches, newPlane is null, every follow-up update is skipped,
                // and the wizard still moves on.
                it.tailNumber == tail.value.trim().uppercase()
            }
            // Stays null when no stored plane matched, so later wizard steps see no created plane.
            createdPlaneId.value = newPlane?.id
            if (newPlane != null) {
                // A blank entry becomes null without calling the parser, e.g. "   " trims to ""
                // and yields null.
                val parsedArrivalDate = arrival.value.trim()
                    .takeIf { it.isNotBlank() }
                    ?.let { HFDateFormat.parseUserDateToIso(it) }
                // With the deadline toggle off, any typed deadline text is ignored and null is
                // sent.
                val parsedDeadlineDate = if (includeDeadline.value) {
                    deadline.value.trim()
                        .takeIf { it.isNotBlank() }
                        ?.let { HFDateFormat.parseUserDateToIso(it) }
                } else {
                    null
                }
                // Sends the tail in its stored form, e.g. "N123AB" rather than a typed " n123ab ".
                // Display name and color go untrimmed, while inspection and type turn blank text
                // into null.
                store.updatePlane(
                    newPlane.id,
                    tail = newPlane.tailNumber,
                    displayName = display.value,
                    color = color.value,
                    arrival = parsedArrivalDate,
                    deadline = parsedDeadlineDate,
                    incomingInspection = incomingInspection.value.trim().takeIf { it.isNotBlank() },
                    aircraftType = aircraftType.value.trim().takeIf { it.isNotBlank() },
                )
                // A bad hours or cycles entry leaves the plane created without times; the wizard still
                // advances, and the next step shows the message.
                val times = runCatching {
                    // Only a returned Error sets the message; an exception is caught by
                    // runCatching and leaves error as it was.
                    store.updatePlaneTimesAndCycles(
                        planeId = newPlane.id,
                        airframeHours = airframeHours.value,
                        airframeCycles = airframeCycles.value,
                        hobbs = hobbs.value,
                        tach = tach.value,
                        engine1Hours = engine1Hours.value,
                        engine1Cycles = engine1Cycles.value,
                        engine2Hours = engine2Hours.value,
                        engine2Cycles = engine2Cycles.value,
                        engine3Hours = engine3Hours.value,
                        engine3Cycles = engine3Cycles.value,
                        prop1Hours = prop1Hours.value,
                        prop2Hours = prop2Hours.value,
                        apuHours = apuHours.value,
                        apuCycles = apuCycles.value,
                    )
                }
                (times.getOrNull() as? SharedStore.CreateResult.Error)?.let { error.value = it.message }
                // Attach all recalled manuals plus the type suggestions the user selected.
                val attachIds = (recalledManuals.map { it.id } +
                    typeSuggestions.map { it.id }.filter { it in selectedTypeManualIds.value }).distinct()
                // With recalled [a, b], suggestions [b, c] and selection {b, c}, the list is a, b,
                // b, c, and distinct gives [a, b, c]; with nothing to attach, the call is skipped.
                if (attachIds.isNotEmpty()) {
                    // On an attach failure the plane is kept with no manuals attached, and the next step
                    // shows why.
                    runCatching {
                        // A failure here overwrites any times message already in error, and the
                        // fallback text is used when hfSafeMessage returns null.
                        store.attachManualsToPlane(newPlane.id, newPlane.tailNumber, attachIds)
                    }.onFailure { error.value = hfSafeMessage(it) ?: t("That didn't save. Check your connection and try again.") }
                }
            }
            // Reached after any Success, even when no stored plane matched or a follow-up update
            // failed.
            step.value = WizardStep.AskImport
            busy.value = false
        }
        is SharedStore.CreateResult.Error -> { error.value = res.message; busy.value = false }
    }
}
