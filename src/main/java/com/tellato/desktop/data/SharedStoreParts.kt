package com.tellato.desktop.data

import com.tellato.core.model.HFPartLocation
import com.tellato.core.model.HFPartRequest
import com.tellato.desktop.data.SharedStore.CreateResult
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

// The parts room's writes: shelf parts and their photos, Use and Delete, and part requests.

/** Photos of one upload: how many landed, and the message of each file that didn't. */
data class PhotoUploadResult(val added: Int, val failed: List<String>)

/** Saves a new or edited shelf part and puts the stored row first in the snapshot. */
internal suspend fun SharedStore.savePartLocation(part: HFPartLocation): CreateResult {
    val org = bootstrappedOrgId ?: return CreateResult.Error(t("No shop is open."))
    return try {
        val saved = cloud.upsertPartLocation(part, org)
        _state.update { s -> s.copy(partLocations = listOf(saved) + s.partLocations.filterNot { it.id == saved.id }) }
        runCatching { cloud.emitOrgEvent(org, deviceId, "part_location_saved") }
        CreateResult.Success
    } catch (e: Throwable) {
        CreateResult.Error(humanize(e, t("Couldn't save the part.")))
    }
}

/** Stores each file as an upright JPEG (PhotoPrep) among the part's photos. */
internal suspend fun SharedStore.addPartLocationPhotos(partId: String, files: List<File>): PhotoUploadResult {
    val org = bootstrappedOrgId ?: return PhotoUploadResult(0, listOf(t("No shop is open.")))
    val (paths, failed) = uploadPhotos(files, partLocationPhotoUploader(org, partId))
    if (paths.isEmpty()) return PhotoUploadResult(0, failed)
    return try {
        val photos = _state.value.partLocations.firstOrNull { it.id == partId }?.photos.orEmpty() + paths
        cloud.setPartLocationPhotos(partId, photos)
        _state.update { s -> s.copy(partLocations = s.partLocations.map { if (it.id == partId) it.copy(photos = photos) else it }) }
        runCatching { cloud.emitOrgEvent(org, deviceId, "part_location_saved") }
        PhotoUploadResult(paths.size, failed)
    } catch (e: Throwable) {
        PhotoUploadResult(0, failed + humanize(e, t("Couldn't save the part.")))
    }
}

/** A link to the stored photo at [path]; null when there is none. */
internal suspend fun SharedStore.signedPartPhotoURL(path: String): String? =
    runCatching { cloud.signedPartPhotoURL(path) }.getOrNull()

/** Takes [count] of the part off the shelf; [onError] gets the message of a refused one. */
internal fun SharedStore.usePartLocation(id: String, count: Int, onError: (String) -> Unit): Job? {
    val org = bootstrappedOrgId ?: return null
    return scope.launch(block = consumePartLocation(id, count, org, onError))
}

/** Deletes a shelf part; null, or the message of a failed delete. */
internal suspend fun SharedStore.deletePartLocation(id: String): String? {
    val org = bootstrappedOrgId ?: return t("No shop is open.")
    return runCatching { deletePartLocationSync(id, org) }.exceptionOrNull()?.let { humanize(it, t("Couldn't delete the part.")) }
}

/** Saves a new or edited part request; null, or the message of a failed write (the list is then as it was). */
internal suspend fun SharedStore.savePartRequest(req: HFPartRequest): String? {
    val org = bootstrappedOrgId ?: return t("No shop is open.")
    return try {
        cloud.upsertPartRequest(req.copy(orgId = org))
        _state.update { s -> s.copy(partRequests = listOf(req.copy(orgId = org)) + s.partRequests.filterNot { it.id == req.id }) }
        runCatching { cloud.emitOrgEvent(org, deviceId, "part_request_updated") }
        null
    } catch (e: Throwable) {
        humanize(e, t("Couldn't save the request."))
    }
}

/** Deletes the part requests [ids]; null, or the message of a failed delete. */
internal suspend fun SharedStore.deletePartRequests(ids: Set<String>): String? {
    val org = bootstrappedOrgId ?: return t("No shop is open.")
    return try {
        cloud.deletePartRequests(ids)
        _state.update { s -> s.copy(partRequests = s.partRequests.filterNot { it.id in ids }) }
        runCatching { cloud.emitOrgEvent(org, deviceId, "part_request_updated") }
        null
    } catch (e: Throwable) {
        humanize(e, t("Couldn't delete the request."))
    }
}
