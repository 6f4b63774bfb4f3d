package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFActiveShiftRow
import kotlin.comparisons.compareValues

/**
 * Earliest start first. compareValues puts a null startedAt before any non-null one.
 */
internal class ActiveShiftStartedAtComparator : Comparator<HFActiveShiftRow> {
    override fun compare(a: HFActiveShiftRow, b: HFActiveShiftRow): Int =
        compareValues(a.startedAt, b.startedAt)
}
