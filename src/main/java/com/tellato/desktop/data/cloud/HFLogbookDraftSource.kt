package com.tellato.desktop.data.cloud

/**
 * Records a logbook draft is assembled from: either a single work order (job card) or a set
 * of work-log ids.
 */
data class HFLogbookDraftSource(val workOrderId: String?, val workLogIds: List<String>) {
    /** True when there is neither a work order nor any work log to assemble from. */
    val isEmpty: Boolean get() = workOrderId == null && workLogIds.isEmpty()

    companion object {
        /**
         * Chooses the source for a logbook draft. A non-blank work-order id of the entry wins,
         * then a non-blank open job card; only when neither is present does the source fall
         * back to the distinct Done work-log ids.
         *
         * @param entryWorkOrderId the entry's own work-order id, if any
         * @param openJobId the current open job card, if any
         * @param doneWorkLogIds ids of Done work logs
         */
        fun choose(
            entryWorkOrderId: String?,
            openJobId: String?,
            doneWorkLogIds: List<String>,
        ): HFLogbookDraftSource {
            // A blank id counts as absent, so a blank entry id falls through to the open job card.
            val job = entryWorkOrderId?.takeIf { it.isNotBlank() } ?: openJobId?.takeIf { it.isNotBlank() }
            return if (job != null) {
                // Work logs are dropped whenever a job is chosen, so a source never holds both.
                HFLogbookDraftSource(workOrderId = job, workLogIds = emptyList())
            } else {
                // distinct keeps first-occurrence order; an empty list here gives an isEmpty
                // source.
                HFLogbookDraftSource(workOrderId = null, workLogIds = doneWorkLogIds.distinct())
            }
        }
    }
}
