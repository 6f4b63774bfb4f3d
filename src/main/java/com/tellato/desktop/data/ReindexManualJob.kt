package com.tellato.desktop.data

import com.tellato.core.model.HFManual
import com.tellato.desktop.data.cloud.ManualCache
import com.tellato.desktop.data.cloud.ManualImporter
import com.tellato.desktop.util.hfSafeMessage
import kotlinx.coroutines.flow.update

/**
 * Re-index a single manual in the background. Downloads the manual,
 * runs the parser, replaces every reference entry for this manual
 * with freshly extracted entries, and reports progress through
 * the shared re-index status map.
 */

internal suspend fun reindexManualJob(manual: HFManual, orgId: String) {
    val mid = manual.id
    try {
        // Adding the pair replaces only this manual's entry, leaving other manuals' statuses
        // untouched.
        SharedStore._reindexStatus.update { it + (mid to SharedStore.ReindexStatus.Downloading) }
        val local = ManualCache.downloadForDesktop(manual)
        SharedStore._reindexStatus.update { it + (mid to SharedStore.ReindexStatus.Scanning(0, 0)) }
        val sections = ManualImporter.parseManual(local) { p ->
            if (p.phase == "parsing") {
                // Only the "parsing" phase moves the status; progress reported for any other phase
                // is ignored.
                SharedStore._reindexStatus.update { it + (mid to SharedStore.ReindexStatus.Scanning(p.current, p.total)) }
            }
        }
        SharedStore._reindexStatus.update { it + (mid to SharedStore.ReindexStatus.Uploading(0, sections.size)) }
        // If this delete throws, the catch below reports Failed and no new entries are written.
        SharedStore.cloud.deleteManualReferencesForManual(mid, orgId)
        // Verify the old rows are really gone before inserting new ones.
        // If the remaining count is non-zero we bail BEFORE the insert so
        // we don't pile new rows on top of stale ones. A failed count is
        // treated as zero remaining.
        val remaining = runCatching {
            SharedStore.cloud.countManualReferences(mid, orgId)
        }.getOrElse { 0 }
        if (remaining > 0) {
            SharedStore._reindexStatus.update {
                it + (mid to SharedStore.ReindexStatus.Failed(
                    "Couldn't clear the old index ($remaining entries) \u2014 an admin has to re-index this manual. Nothing was changed.",
                ))
            }
            return
        }
        SharedStore.cloud.upsertManualReferencesBatched(
            orgId = orgId,
            manualId = mid,
            planeId = manual.planeId,
            planeTailNumber = manual.planeTailNumber,
            manualNameSnapshot = manual.fileName,
            sections = sections,
            // Preserve the manual's classification.
            manualKind = manual.kind,
            onProgress = { done, total ->
                SharedStore._reindexStatus.update { it + (mid to SharedStore.ReindexStatus.Uploading(done, total)) }
            },
        )
        SharedStore._reindexStatus.update { it + (mid to SharedStore.ReindexStatus.Success(sections.size)) }
        // Set only after the batched upsert returns, so a failed upload leaves the previous count.
        SharedStore._manualReferenceCounts.update { it + (mid to sections.size) }
    } catch (t: Throwable) {
        // Fallback text for when hfSafeMessage returns null.
        val msg = hfSafeMessage(t) ?: "Re-index failed"
        SharedStore._reindexStatus.update { it + (mid to SharedStore.ReindexStatus.Failed(msg)) }
    } finally {
        // Runs on every exit, including the early return and any thrown error, so this manual is
        // never left marked as in flight.
        SharedStore.reindexInFlight.remove(mid)
    }
}
