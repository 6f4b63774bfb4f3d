/*
 * Swaps the arguments to compare createdAt strings in descending order; a null becomes empty, so
 * it sorts after every dated correction.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFTimeEntryCorrection

// Time-entry correction recency sort, newest first.

internal class TimeEntryCorrectionCreatedAtDescComparator : Comparator<HFTimeEntryCorrection> {
    override fun compare(a: HFTimeEntryCorrection, b: HFTimeEntryCorrection) =
        compareValues(b.createdAt.orEmpty(), a.createdAt.orEmpty())
}
