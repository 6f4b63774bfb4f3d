package com.tellato.desktop.data

import com.tellato.core.model.HFWorkLog

// Work log recency sort, newest first.

internal class WorkLogUpdatedAtDescComparator : Comparator<HFWorkLog> {
    /**
     * Arguments are swapped for descending order; a null updatedAt becomes "" and sorts last.
     */
    override fun compare(a: HFWorkLog, b: HFWorkLog) =
        compareValues(b.updatedAt.orEmpty(), a.updatedAt.orEmpty())
}
