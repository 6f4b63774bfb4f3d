package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFActiveShiftRow

// Active-shift clock-in ordering.

internal class ActiveShiftStartedAtComparator : Comparator<HFActiveShiftRow> {
    /**
     * Earliest start first. compareValues puts a null startedAt before any non-null one.
     * Ascending: the earliest clock-in, the longest-running shift, comes first.
     */
    override fun compare(a: HFActiveShiftRow, b: HFActiveShiftRow) =
        compareValues(a.startedAt, b.startedAt)
}
