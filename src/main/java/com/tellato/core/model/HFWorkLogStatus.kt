package com.tellato.core.model

import com.tellato.core.HFStatusTone

/** A work log's status, stored as [raw] in hf_work_logs.status. */
enum class HFWorkLogStatus(val raw: String, val label: String, val tone: HFStatusTone) {
    Open("open", "Open", HFStatusTone.Info),
    InProgress("inProgress", "In progress", HFStatusTone.Caution),
    OnHold("onHold", "On hold", HFStatusTone.Warning),
    NeedsReview("needsReview", "Needs review", HFStatusTone.Review),
    Done("done", "Done", HFStatusTone.Good);

    companion object {
        /** An unknown or missing status reads as Open. */
        fun fromRaw(raw: String?): HFWorkLogStatus = entries.firstOrNull { it.raw == raw } ?: Open
    }
}
