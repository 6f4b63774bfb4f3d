package com.tellato.desktop.data

import com.tellato.desktop.data.SharedStore.CreateResult
import com.tellato.desktop.data.model.HFMaintenanceDue
import com.tellato.desktop.data.model.HFMaintenanceItem
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate

// The What's Due writes: edit a due item, retire it, sign it off.

/** Runs a due-item write, then reloads the items, tells the org's other devices and logs it. */
private suspend fun SharedStore.dueItemWrite(id: String, action: String, summary: String, write: suspend () -> Unit): CreateResult {
    val org = bootstrappedOrgId ?: return CreateResult.Error(t("No shop is open."))
    return try {
        write()
        fetchMaint(org)?.let { rows -> _state.update { it.copy(maintenanceItems = rows) } }
        runCatching { cloud.emitOrgEvent(org, deviceId) }
        logAudit("maintenance_item", id, action, summary)
        CreateResult.Success
    } catch (e: Throwable) {
        CreateResult.Error(humanize(e, t("TellaTo couldn't save that change.")))
    }
}

/** Stores the editor's fields of [item]: title, intervals, last done, due date and notes. */
internal suspend fun SharedStore.saveDueItem(item: HFMaintenanceItem): CreateResult =
    dueItemWrite(item.id, "updated", "Updated due item \"${item.title}\"") {
        cloud.updateMaintenanceItem(item.id, buildJsonObject {
            put("title", item.title); put("interval_months", item.intervalMonths); put("interval_days", item.intervalDays)
            put("interval_hours", item.intervalHours); put("interval_cycles", item.intervalCycles)
            put("last_done_on", item.lastDoneOn); put("last_done_hours", item.lastDoneHours)
            put("last_done_cycles", item.lastDoneCycles); put("due_on", item.dueOn); put("notes", item.notes)
        })
    }

/** Takes the item off What's Due; its row stays, inactive, as a due-list import retires one. */
internal suspend fun SharedStore.retireDueItem(item: HFMaintenanceItem): CreateResult =
    dueItemWrite(item.id, "deleted", "Removed due item \"${item.title}\"") {
        cloud.updateMaintenanceItem(item.id, buildJsonObject { put("is_active", false) })
    }

/** Signs the item off today at its plane's current times; the next due counts from there. */
internal suspend fun SharedStore.signOffDueItem(due: HFMaintenanceDue): CreateResult {
    val plane = _state.value.planes.firstOrNull { it.id == due.item.planeId }
    return dueItemWrite(due.item.id, "signed_off", "Signed off \"${due.item.title}\"") {
        cloud.signOffMaintenanceItem(
            due.item.id, LocalDate.now().toString(), plane?.currentHours, plane?.currentCycles,
            _state.value.currentUser?.displayName,
        )
    }
}
