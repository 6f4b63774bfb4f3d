/*
 * Sorts service entries descending by performedAt; the swapped arguments put later values first
 * and a null performedAt last.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFEquipmentServiceEntry

// Equipment-services recency sort, newest first.

internal class EquipmentServiceEntryPerformedAtDescComparator : Comparator<HFEquipmentServiceEntry> {
    override fun compare(a: HFEquipmentServiceEntry, b: HFEquipmentServiceEntry) =
        compareValues(b.performedAt, a.performedAt)
}
