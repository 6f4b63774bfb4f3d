package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFWorkOrder

// Work orders newest-first by number; a missing number counts as 0.

internal class WorkOrderNumberDescComparator : Comparator<HFWorkOrder> {
    /**
     * Highest number first. A null woNumber counts as 0, so it sorts after every positive number.
     * b before a gives descending order, so a missing number (0) follows every positive number.
     */
    override fun compare(a: HFWorkOrder, b: HFWorkOrder) =
        compareValues(b.woNumber ?: 0, a.woNumber ?: 0)
}
