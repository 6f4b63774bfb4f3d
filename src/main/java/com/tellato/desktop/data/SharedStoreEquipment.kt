package com.tellato.desktop.data

import com.tellato.core.model.HFEquipment
import com.tellato.core.model.HFEquipmentDoc
import com.tellato.core.model.HFEquipmentServiceEntry
import com.tellato.desktop.data.SharedStore.CreateResult
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.PhotoPrep
import io.ktor.http.ContentType
import kotlinx.coroutines.flow.update
import java.io.File
import java.time.LocalDate
import java.util.UUID

// The equipment writes of the Equipment tab: add and edit, photos, documents and the service log.

private val saveFailed get() = t("TellaTo couldn't save that change.")

/** Tells the org's other devices, then pulls, as the other equipment writes do. */
internal suspend fun SharedStore.equipmentSaved(orgId: String) {
    runCatching { cloud.emitOrgEvent(orgId, deviceId, "equipment_saved") }
    pullSnapshot(orgId)
}

/** Adds a tool ([id] null) or sets its name and registration; logged and announced as [deleteEquipmentSync] is. */
internal suspend fun SharedStore.saveEquipment(id: String?, name: String, registration: String): CreateResult {
    val org = bootstrappedOrgId ?: return CreateResult.Error(t("No shop is open."))
    val clean = name.trim()
    val reg = registration.trim().ifEmpty { null }
    return try {
        if (id == null) {
            val eq = HFEquipment(id = UUID.randomUUID().toString(), orgId = org, name = clean, registration = reg)
            cloud.insertEquipment(eq)
            logAudit("equipment", eq.id, "created", "Added equipment \"$clean\"")
        } else {
            cloud.updateEquipment(id, clean, reg)
            logAudit("equipment", id, "updated", "Updated equipment \"$clean\"")
        }
        equipmentSaved(org)
        CreateResult.Success
    } catch (e: Throwable) {
        CreateResult.Error(humanize(e, saveFailed))
    }
}

/** Stores [file] as an upright JPEG among the tool's photos; a file that isn't an image gives PhotoPrep's message. */
internal suspend fun SharedStore.addEquipmentPhoto(equipmentId: String, file: File): CreateResult {
    val org = bootstrappedOrgId ?: return CreateResult.Error(t("No shop is open."))
    return try {
        val path = equipmentPhotoUploader(org, equipmentId, file.nameWithoutExtension + ".jpg")(PhotoPrep.prepare(file))
        cloud.changeEquipmentAttachments(equipmentId) { photos, docs -> photos + path to docs }
        equipmentSaved(org)
        CreateResult.Success
    } catch (e: Throwable) {
        CreateResult.Error(humanize(e, saveFailed))
    }
}

/** Uploads a document and lists it on the tool. Never throws: a failure is shown as the write error. */
internal suspend fun SharedStore.attachEquipmentDoc(equipmentId: String, bytes: ByteArray, fileName: String, contentType: String, kind: String) {
    val org = bootstrappedOrgId ?: return
    _state.update { it.copy(writeError = null) }
    try {
        val path = cloud.uploadEquipmentDoc(bytes, org, equipmentId, fileName, ContentType.parse(contentType))
        cloud.changeEquipmentAttachments(equipmentId) { photos, docs -> photos to docs + HFEquipmentDoc(path, fileName, kind) }
    } catch (e: Throwable) {
        _state.update { it.copy(writeError = humanize(e, saveFailed)) }
        return
    }
    equipmentSaved(org)
}

/** A link that opens the stored document or photo at [path]; null when there is none. */
internal suspend fun SharedStore.signedEquipmentDocURL(path: String): String? =
    runCatching { cloud.signedEquipmentDocURL(path) }.getOrNull()

/** Logs a service or calibration of the tool ([itemId] for one of its maintenance items) on the day [performedAt]. */
internal suspend fun SharedStore.logEquipmentService(
    equipmentId: String, itemId: String?, performedAt: String, hours: Double?, notes: String,
): CreateResult {
    val org = bootstrappedOrgId ?: return CreateResult.Error(t("No shop is open."))
    val day = runCatching { LocalDate.parse(performedAt.trim()) }.getOrNull()
        ?: return CreateResult.Error(t("Enter the date as YYYY-MM-DD."))
    return try {
        cloud.insertEquipmentServiceEntry(
            HFEquipmentServiceEntry(UUID.randomUUID().toString(), org, equipmentId, itemId, day.toString(), hours, notes.trim()),
        )
        equipmentSaved(org)
        CreateResult.Success
    } catch (e: Throwable) {
        CreateResult.Error(humanize(e, saveFailed))
    }
}
