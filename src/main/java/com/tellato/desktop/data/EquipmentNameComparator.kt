/*
 * Orders equipment by name in ascending order, lowercasing both names first so "Pump" and "pump"
 * compare equal.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFEquipment

// Equipment-name sort, case-insensitive.

internal class EquipmentNameComparator : Comparator<HFEquipment> {
    override fun compare(a: HFEquipment, b: HFEquipment) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
