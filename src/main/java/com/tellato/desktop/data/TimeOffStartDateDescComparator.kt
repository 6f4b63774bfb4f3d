/*
 * Sorts time-off requests with the latest startDate first; the swapped arguments also put a null
 * startDate last.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFTimeOffRequest

internal class TimeOffStartDateDescComparator : Comparator<HFTimeOffRequest> {
    override fun compare(a: HFTimeOffRequest, b: HFTimeOffRequest) =
        compareValues(b.startDate, a.startDate)
}
