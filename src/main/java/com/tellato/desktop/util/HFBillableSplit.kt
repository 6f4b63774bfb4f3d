package com.tellato.desktop.util

import com.tellato.desktop.data.model.HFBillableJob

/**
 * Splits a workspace's billable-job pool into the two groups desktop surfaces
 * render: on-job (nested under a parent J#) and loose.
 *
 * Rules applied by [of]:
 *  - **Loose/on-job double-count:** a loose job whose `sourceId` or `pairedId`
 *    matches one of a kept on-job job is treated as its duplicate and dropped
 *    from the loose bucket, so one side is the single truth. Loose jobs with
 *    no such match survive.
 *  - **Same-id duplicates:** a keep-first dedup on `sourceId`/`pairedId` is
 *    applied in BOTH buckets. It only drops entries sharing one of those ids
 *    with an earlier kept entry.
 *  - **Unfinished jobs:** in-progress work must not be invoiced.
 *  - **Already-billed:** jobs matched by the caller's `isBilled` predicate.
 */
data class HFBillableSplit(
    val onJob: List<HFBillableJob>,
    val loose: List<HFBillableJob>,
) {
    val total: Int get() = onJob.size + loose.size

    companion object {
        /**
         * Keeps only finished jobs not matched by `isBilled` in both buckets.
         *
         * Loose-overlap repartition: a loose job whose `sourceId` or `pairedId`
         * appears among the `sourceId`/`pairedId` values of a kept on-job job
         * is dropped from the loose bucket, since it is already billed from the
         * on-job side.
         *
         * Post-split dedup: an id can land in the same bucket twice; entries
         * sharing an id with an earlier kept one are collapsed.
         */
        fun of(
            onJob: List<HFBillableJob>,
            loose: List<HFBillableJob>,
            isBilled: (HFBillableJob) -> Boolean,
        ): HFBillableSplit {
            // Filtering comes first so only kept on-job jobs feed the overlap set. A loose job
            // matching an unfinished or billed on-job job therefore stays loose.
            val liveOnJob = onJob.filter { it.finished && !isBilled(it) }
            val liveLoose = loose.filter { it.finished && !isBilled(it) }
            // Source and paired ids of the kept on-job jobs.
            val onJobIds = liveOnJob.flatMapTo(HashSet(liveOnJob.size * 2)) {
                // Null ids are skipped, so a job with neither id suppresses no loose job.
                listOfNotNull(it.sourceId, it.pairedId)
            }
            // Drop only loose jobs whose sourceId/pairedId backs an on-job job.
            // A loose-only job has no such match → kept.
            val trueLoose = liveLoose.filterNot { loose ->
                (loose.sourceId != null && loose.sourceId in onJobIds) ||
                    (loose.pairedId != null && loose.pairedId in onJobIds)
            }
            // Dedup runs after the overlap drop, and within each bucket separately.
            return HFBillableSplit(
                onJob = liveOnJob.dedupe(),
                loose = trueLoose.dedupe(),
            )
        }

        /** Keep-first dedup on `sourceId`/`pairedId`. Drops an entry iff ANY of
         *  its ids already appeared on a kept entry; entries without ids are
         *  always kept. */
        private fun List<HFBillableJob>.dedupe(): List<HFBillableJob> {
            // Each job contributes up to two ids, hence size * 2.
            val seen = HashSet<String>(size * 2)
            return filter { job ->
                val ids = listOfNotNull(job.sourceId, job.pairedId)
                // Ids of a dropped entry are not recorded. Example: A(source 1), B(source 2,
                // paired 1), C(source 2) keeps A and C, since B is dropped on id 1 and never adds
                // 2.
                if (ids.any { it in seen }) false else { seen.addAll(ids); true }
            }
        }
    }
}
