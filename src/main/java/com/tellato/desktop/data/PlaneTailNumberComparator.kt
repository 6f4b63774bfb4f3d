/*
 * Orders planes ascending by tail number after lowercasing both, so "n123ab" and "N123AB" compare
 * equal.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFPlane

// HFPlane / tail-number sort, case-insensitive.

internal class PlaneTailNumberComparator : Comparator<HFPlane> {
    override fun compare(a: HFPlane, b: HFPlane) =
        compareValues(a.tailNumber.lowercase(), b.tailNumber.lowercase())
}
