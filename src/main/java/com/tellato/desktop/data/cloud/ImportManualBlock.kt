package com.tellato.desktop.data.cloud

import com.tellato.desktop.data.cloud.ManualImporter.ManualImportResult
import com.tellato.desktop.i18n.t
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs one manual import: upload, parse and hash the file, write the manual row, then reuse an
 * existing index or build a new one.
 */
internal class ImportManualBlock {
    companion object {
@Suppress("LongParameterList")
suspend fun CoroutineScope.execute(
    file: File,
    orgId: String,
    planeId: String,
    planeTail: String,
    kind: String,
    revisionLabel: String,
    onProgress: (ImportProgress) -> Unit = {},
): ManualImportResult {
    // Row id for the manual; the uploaded object is keyed by the separate objectId.
    val manualId = UUID.randomUUID().toString()

    // Hash, parse and R2 upload all only read from `file`, so they run
    // concurrently.
    val objectId = UUID.randomUUID().toString()
    // Hashing runs on the IO dispatcher; parsing stays on the caller's dispatcher.
    val sha256Deferred = async(Dispatchers.IO) {
        // A failed hash is tolerated and stored as null.
        runCatching { ManualImporter.sha256Hex(file) }.getOrNull()
    }
    val sectionsDeferred = async {
        ManualImporter.parseManual(file, onProgress = onProgress)
    }
    val (storagePath, storageBucket) = ManualImporter.uploadToR2(
        file = file,
        orgId = orgId,
        planeId = planeTail,
        manualId = objectId,
        filename = file.name,
        onProgress = onProgress,
    )

    // Sections are needed before metadata + index rows. The hash is only
    // needed at insertManualRow, so we await it just before that.
    val sections = sectionsDeferred.await()
    // A parse failure surfaces at the await above, before any row is written, so no discard is
    // needed.
    val sha256Hex = sha256Deferred.await()

    ManualImporter.insertManualRow(
        manualId = manualId,
        orgId = orgId,
        planeUuid = planeId,
        planeTail = planeTail,
        filename = file.name,
        storagePath = storagePath,
        storageBucket = storageBucket,
        kind = kind,
        revisionLabel = revisionLabel,
        sha256Hex = sha256Hex,
        onProgress = onProgress,
    )

    // Only steps after the row insert are covered, since only they leave a row to discard.
    val result = run index@{ try {
        // Reuse path: another tail already indexed this content for this org.
        val reused = ManualImporter.reuseIndex(manualId, onProgress = onProgress)
        // On reuse, the counts come from the existing index and the parsed sections go unused.
        if (reused != null) {
            val (sectionCount, partsCount) = reused
            ManualImporter.linkMaintenanceItemsAfterImport(planeUuid = planeId)
            val readyMsg = if (partsCount > 0) {
                t(
                    "Already indexed — ready: %1\$s sections, %2\$s parts-list rows",
                    sectionCount,
                    partsCount,
                )
            } else {
                t("Already indexed — ready: %s sections", sectionCount)
            }
            onProgress(ImportProgress("done", 1, 1, readyMsg))
            return@index ManualImportResult(
                manualId = manualId,
                count = sectionCount,
                partsItemsIndexed = partsCount,
                skipped = true,
            )
        }
        val partsItems = ManualImporter.indexSections(
            manualId = manualId,
            orgId = orgId,
            planeUuid = planeId,
            planeTail = planeTail,
            filename = file.name,
            sections = sections,
            kind = kind,
            onProgress = onProgress,
        )
        // Linking runs on both paths, after the index exists.
        ManualImporter.linkMaintenanceItemsAfterImport(planeUuid = planeId)
        return@index ManualImportResult(
            manualId = manualId,
            count = sections.size,
            partsItemsIndexed = partsItems,
            skipped = false,
        )
    } catch (t: Throwable) {
        // Indexing or linking failed after the row was written: discard the
        // manual, even when cancelled, so a later retry starts clean.
        withContext(NonCancellable) {
            ManualImporter.discardFailedManual(orgId = orgId, manualId = manualId)
        }
        throw t
    } }
    // Announced once, after either path; a failed announcement leaves the indexed manual in place.
    // The sender is "desktop-" plus the first 8 UUID characters, e.g. "desktop-3f2a9c1b".
    runCatching {
        HFCloudSyncService().emitOrgEvent(
            orgId = orgId,
            deviceId = "desktop-" + UUID.randomUUID().toString().take(8),
            eventType = "manual_imported",
        )
    }
    return result
}
    }
}
