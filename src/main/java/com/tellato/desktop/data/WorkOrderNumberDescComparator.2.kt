package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFWorkOrder
import kotlin.comparisons.compareValues

/**
 * Highest number first. A null woNumber counts as 0, so it sorts after every positive number.
 */
internal class WorkOrderNumberDescComparator : Comparator<HFWorkOrder> {
    override fun compare(a: HFWorkOrder, b: HFWorkOrder): Int =
        compareValues(b.woNumber ?: 0, a.woNumber ?: 0)
}
