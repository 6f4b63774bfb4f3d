/*
 * Orders plane candidates by work log count, descending, because b is compared before a; a count
 * of 5 sorts ahead of 2.
 */
package com.tellato.desktop.data

class PlanesWorkedTodayComparator : Comparator<SharedStore.PlaneCandidate> {
    override fun compare(a: SharedStore.PlaneCandidate, b: SharedStore.PlaneCandidate): Int =
        compareValues(b.workLogCount, a.workLogCount)
}
