/*
 * Sorts part locations newest-first by comparing updatedAt text; a null becomes empty, so it sorts
 * last.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFPartLocation

internal class PartLocationUpdatedAtDescComparator : Comparator<HFPartLocation> {
    override fun compare(a: HFPartLocation, b: HFPartLocation) =
        compareValues(b.updatedAt.orEmpty(), a.updatedAt.orEmpty())
}
