package com.tellato.desktop.data

import com.tellato.core.model.HFPartRequest
import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore.DetailedResult
import com.tellato.desktop.data.SharedStore.SquawkDraft
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.PhotoPrep
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.UUID

// The squawk writes of the squawk panel and the Add squawks dialog: the batch save, photos and delete.

/** Each file as an upright JPEG (PhotoPrep) through [upload]: the stored paths, and the message of each file that failed. */
internal suspend fun SharedStore.uploadPhotos(files: List<File>, upload: suspend (ByteArray) -> String): Pair<List<String>, List<String>> {
    val failed = mutableListOf<String>()
    val paths = files.mapNotNull { f ->
        runCatching { upload(PhotoPrep.prepare(f)) }.onFailure { failed += humanize(it, t("%s didn't upload.", f.name)) }.getOrNull()
    }
    return paths to failed
}

/**
 * Saves the titled drafts as open squawks of the plane ([planeId], else the one of [planeTailNumber]), with their
 * photos, and a part request for each part needed. A photo or part request that fails is a warning: the squawks stay.
 */
internal suspend fun SharedStore.createSquawksBulk(planeId: String?, planeTailNumber: String, drafts: List<SquawkDraft>): DetailedResult {
    val org = bootstrappedOrgId ?: return DetailedResult(t("No shop is open."), emptyList())
    val planes = _state.value.planes
    val plane = planes.firstOrNull { it.id == planeId }
        ?: planes.firstOrNull { it.tailNumber.equals(planeTailNumber.trim(), ignoreCase = true) }
        ?: return DetailedResult(t("Pick the plane these squawks are for."), emptyList())
    val titled = drafts.filter { it.title.isNotBlank() }
    if (titled.isEmpty()) return DetailedResult(t("Give at least one squawk a title."), emptyList())
    val warnings = mutableListOf<String>()
    val reporter = _state.value.currentUser?.displayName
    val rows = titled.map { d ->
        val id = UUID.randomUUID().toString()
        val (photos, failed) = uploadPhotos(d.photos, squawkPhotoUploader(org, id))
        warnings += failed
        HFSquawk(id, org, plane.id, plane.tailNumber, d.title.trim(), d.notes.trim(), reportedByUserName = reporter, photos = photos)
    }
    try {
        cloud.insertSquawks(rows)
    } catch (e: Throwable) {
        return DetailedResult(humanize(e, t("Couldn't save the squawks.")), emptyList())
    }
    val requests = titled.zip(rows).filter { it.first.partNeeded.isNotBlank() }.mapNotNull { (d, sq) ->
        val req = HFPartRequest(UUID.randomUUID().toString(), org, sq.title, d.partNeeded.trim(), planeId = plane.id, squawkId = sq.id, planeTail = plane.tailNumber)
        runCatching { cloud.upsertPartRequest(req) }.onFailure { warnings += humanize(it, t("Couldn't save the request.")) }.getOrNull()?.let { req }
    }
    _state.update { s -> s.copy(squawks = rows + s.squawks, partRequests = requests + s.partRequests) }
    runCatching { cloud.emitOrgEvent(org, deviceId, "squawk_updated") }
    rows.forEach { logAudit("squawk", it.id, "created", "Added squawk \"${it.title}\" on ${plane.tailNumber}") }
    return DetailedResult(null, warnings)
}

/** Adds the files to the squawk's photos; how many landed, and the message of each that didn't. */
internal suspend fun SharedStore.addSquawkPhotos(squawkId: String, files: List<File>): PhotoUploadResult {
    val org = bootstrappedOrgId ?: return PhotoUploadResult(0, listOf(t("No shop is open.")))
    val (paths, failed) = uploadPhotos(files, squawkPhotoUploader(org, squawkId))
    if (paths.isEmpty()) return PhotoUploadResult(0, failed)
    return try {
        val photos = squawkPhotos(squawkId) + paths
        cloud.setSquawkPhotos(squawkId, photos)
        setSquawkPhotosLocal(squawkId, photos)
        runCatching { cloud.emitOrgEvent(org, deviceId, "squawk_updated") }
        PhotoUploadResult(paths.size, failed)
    } catch (e: Throwable) {
        PhotoUploadResult(0, failed + humanize(e, t("Couldn't save the photos.")))
    }
}

/** Takes the photo off the squawk, then deletes its file; null, or the message of a failed write. */
internal suspend fun SharedStore.removeSquawkPhoto(squawkId: String, path: String): String? {
    val org = bootstrappedOrgId ?: return t("No shop is open.")
    return try {
        val photos = squawkPhotos(squawkId) - path
        cloud.setSquawkPhotos(squawkId, photos)
        setSquawkPhotosLocal(squawkId, photos)
        runCatching { cloud.deleteSquawkPhotoFiles(listOf(path)) }
        runCatching { cloud.emitOrgEvent(org, deviceId, "squawk_updated") }
        null
    } catch (e: Throwable) {
        humanize(e, t("Couldn't remove the photo."))
    }
}

/** Deletes the squawks and their photo files; null, or the message of a failed delete. */
internal suspend fun SharedStore.deleteSquawks(ids: Set<String>): String? {
    val org = bootstrappedOrgId ?: return t("No shop is open.")
    val gone = _state.value.squawks.filter { it.id in ids }
    return try {
        cloud.deleteSquawks(ids)
        _state.update { s -> s.copy(squawks = s.squawks.filterNot { it.id in ids }) }
        gone.flatMap { it.photos }.takeIf { it.isNotEmpty() }?.let { runCatching { cloud.deleteSquawkPhotoFiles(it) } }
        runCatching { cloud.emitOrgEvent(org, deviceId, "squawk_updated") }
        gone.forEach { logAudit("squawk", it.id, "deleted", "Deleted squawk \"${it.title}\"") }
        null
    } catch (e: Throwable) {
        humanize(e, t("Couldn't delete the squawk."))
    }
}

/** A link to the stored photo at [path]; null when there is none. */
internal suspend fun SharedStore.signedSquawkPhotoURL(path: String): String? =
    runCatching { cloud.signedSquawkPhotoURL(path) }.getOrNull()

private fun SharedStore.squawkPhotos(squawkId: String) = _state.value.squawks.firstOrNull { it.id == squawkId }?.photos.orEmpty()

private fun SharedStore.setSquawkPhotosLocal(squawkId: String, photos: List<String>) =
    _state.update { s -> s.copy(squawks = s.squawks.map { if (it.id == squawkId) it.copy(photos = photos) else it }) }
