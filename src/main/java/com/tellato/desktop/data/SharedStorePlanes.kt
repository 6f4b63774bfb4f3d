package com.tellato.desktop.data

import com.tellato.core.model.HFScheduledMaintItem
import com.tellato.desktop.data.SharedStore.CreateResult
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.util.UUID

/**
 * One plane write: [write] in the cloud, then its audit line, its org event and a pull, so the
 * change is in the state before Success. A failure is an Error and the shop's writeError.
 */
private suspend fun SharedStore.planeWrite(
    planeId: String, action: String, summary: String, event: String, write: suspend (orgId: String) -> Unit,
): CreateResult {
    val org = bootstrappedOrgId ?: return CreateResult.Error(t("No shop is open."))
    return try {
        write(org)
        logAudit("plane", planeId, action, summary)
        runCatching { cloud.emitOrgEvent(org, deviceId, event) }
        pullSnapshot(org)
        CreateResult.Success
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        val message = humanize(e, t("TellaTo couldn't save that change."))
        _state.update { it.copy(writeError = message) }
        CreateResult.Error(message)
    }
}

/** Adds a plane under its tail, trimmed and upper-cased; a blank tail or one already in the fleet is refused. */
suspend fun SharedStore.createPlane(
    tail: String, displayName: String, color: String, manufacturer: String, model: String, serialNumber: String,
    year: String, registeredOwner: String, engineModel: String, propModel: String,
): CreateResult {
    val tailNumber = tail.trim().uppercase()
    if (tailNumber.isEmpty()) return CreateResult.Error(t("Enter a tail number."))
    if (_state.value.planes.any { it.tailNumber.equals(tailNumber, ignoreCase = true) }) {
        return CreateResult.Error(t("%s is already in your fleet.", tailNumber))
    }
    val id = UUID.randomUUID().toString()
    return planeWrite(id, "created", "Added plane $tailNumber", "plane_saved") { org ->
        cloud.insertPlane(buildJsonObject {
            put("id", id); put("org_id", org); put("tail_number", tailNumber); put("display_name", displayName.trim())
            put("outline_hex", color.ifBlank { null }); put("manufacturer", manufacturer.trim().ifBlank { null })
            put("model", model.trim().ifBlank { null }); put("serial_number", serialNumber.trim().ifBlank { null })
            put("year", year.trim().ifBlank { null }); put("registered_owner", registeredOwner.trim().ifBlank { null })
            put("engine_model", engineModel.trim().ifBlank { null }); put("prop_model", propModel.trim().ifBlank { null })
        })
    }
}

/**
 * Writes a plane's name, colour and visit: [arrival] and [deadline] as ISO dates, null clears one.
 * Callers that pass fewer keep the stored incoming inspection and aircraft type.
 */
suspend fun SharedStore.updatePlane(
    id: String, tail: String, displayName: String, color: String, arrival: String?, deadline: String?,
    incomingInspection: String? = _state.value.planes.firstOrNull { it.id == id }?.incomingInspection,
    aircraftType: String? = _state.value.planes.firstOrNull { it.id == id }?.aircraftType,
): CreateResult = planeWrite(id, "updated", "Updated plane $tail", "plane_saved") {
    cloud.updatePlane(id) {
        set("tail_number", tail); set("display_name", displayName); set("outline_hex", color)
        set("arrival_date", arrival); set("deadline_date", deadline)
        set("incoming_inspection", incomingInspection); set("aircraft_type", aircraftType)
    }
}

/**
 * Sets the times that are filled in; blank ones are left as stored. Airframe hours ("1,520.4") and
 * cycles must be numbers, or nothing is written; setting either dates the times today.
 */
suspend fun SharedStore.updatePlaneTimesAndCycles(
    planeId: String, airframeHours: String, airframeCycles: String, hobbs: String, tach: String,
    engine1Hours: String, engine1Cycles: String, engine2Hours: String, engine2Cycles: String,
    engine3Hours: String, engine3Cycles: String, prop1Hours: String, prop2Hours: String, apuHours: String, apuCycles: String,
): CreateResult {
    val hours = airframeHours.replace(",", "").trim()
    val cycles = airframeCycles.replace(",", "").trim()
    if (hours.isNotEmpty() && hours.toDoubleOrNull() == null) return CreateResult.Error(t("Hours must be a number."))
    if (cycles.isNotEmpty() && cycles.toIntOrNull() == null) return CreateResult.Error(t("Cycles must be a whole number."))
    val text = mapOf(
        "hobbs" to hobbs, "tach" to tach, "engine1_hours" to engine1Hours, "engine1_cycles" to engine1Cycles,
        "engine2_hours" to engine2Hours, "engine2_cycles" to engine2Cycles, "engine3_hours" to engine3Hours,
        "engine3_cycles" to engine3Cycles, "prop1_hours" to prop1Hours, "prop2_hours" to prop2Hours,
        "apu_hours" to apuHours, "apu_cycles" to apuCycles,
    ).mapValues { it.value.trim() }.filterValues { it.isNotEmpty() }
    if (hours.isEmpty() && cycles.isEmpty() && text.isEmpty()) return CreateResult.Success
    return planeWrite(planeId, "updated", "Updated times", "plane_saved") {
        cloud.updatePlane(planeId) {
            hours.toDoubleOrNull()?.let { set("current_hours", it) }
            cycles.toIntOrNull()?.let { set("current_cycles", it) }
            if (hours.isNotEmpty() || cycles.isNotEmpty()) set("times_as_of", LocalDate.now().toString())
            text.forEach { (column, value) -> set(column, value) }
        }
    }
}

/** Takes a plane off the fleet; its row and history stay. */
suspend fun SharedStore.archivePlane(planeId: String): CreateResult {
    val tail = _state.value.planes.firstOrNull { it.id == planeId }?.tailNumber.orEmpty()
    return planeWrite(planeId, "archived", "Archived plane $tail", "plane_archived") { cloud.setPlaneArchived(planeId, true) }
}

/** Adds [item] to the plane's scheduled maintenance, or replaces the one with its id. */
suspend fun SharedStore.upsertScheduledMaintenanceItem(planeId: String, item: HFScheduledMaintItem): CreateResult =
    planeWrite(planeId, "updated", "Scheduled maintenance: ${item.title}", "plane_saved") {
        cloud.changeScheduledMaintenance(planeId) { items ->
            if (items.any { it.id == item.id }) items.map { if (it.id == item.id) item else it } else items + item
        }
    }

suspend fun SharedStore.removeScheduledMaintenanceItem(planeId: String, itemId: String): CreateResult =
    planeWrite(planeId, "updated", "Removed a scheduled maintenance item", "plane_saved") {
        cloud.changeScheduledMaintenance(planeId) { items -> items.filterNot { it.id == itemId } }
    }
