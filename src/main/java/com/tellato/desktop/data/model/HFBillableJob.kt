package com.tellato.desktop.data.model

import com.tellato.desktop.util.HFNum

/** One billable job source (squawk or maintenance task). */
data class HFBillableJob(
    val sourceType: String,      // "squawk", "sched_maint" or another source type
    val sourceId: String,
    val description: String,
    val finished: Boolean,
    val pairedId: String? = null,
    /** Minutes logged against the job, if known. */
    val loggedMinutes: Int? = null
) {
    /**
     * Recomputed on every access and may be null.
     */
    val jobKey: String? get() = HFInvoiceJobDraft.key(sourceType, sourceId)

    /** Badge text: "squawk" to "Unscheduled", "sched_maint" to "Scheduled", else "Work". */
    val kindLabel: String
        get() = when (sourceType) {
            "squawk" -> "Unscheduled"
            "sched_maint" -> "Scheduled"
            else -> "Work"
        }

    /**
     * The draft line a job becomes: hours pre-filled from logged time when any (editable),
     * else an excluded zero-hour line asking for hours.
     */
    fun draftLine(rateText: String, include: Boolean = true): HFInvoiceDraftLine {
        val minutes = loggedMinutes
        // Zero or negative minutes are treated like null. Otherwise minutes become hours, e.g. 90
        // minutes gives 1.5 before HFNum.fieldHours formats it.
        return if (minutes != null && minutes > 0) {
            HFInvoiceDraftLine(
                sourceType = sourceType,
                sourceId = sourceId,
                description = description,
                include = include,
                qty = HFNum.fieldHours(minutes / 60.0),
                rate = rateText,
                jobKey = jobKey
            )
        } else {
            // Ignores the include argument: a line with no logged time always starts excluded at
            // zero hours, with a note added to its description.
            HFInvoiceDraftLine(
                sourceType = sourceType,
                sourceId = sourceId,
                description = "$description — no time logged, enter hours",
                include = false,
                qty = "0",
                rate = rateText,
                jobKey = jobKey
            )
        }
    }
}
