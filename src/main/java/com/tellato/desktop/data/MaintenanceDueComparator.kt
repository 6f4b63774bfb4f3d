/*
 * Sorts maintenance-due entries by urgency in ascending order, lowest urgency value first.
 */
package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFMaintenanceDue

class MaintenanceDueComparator : Comparator<HFMaintenanceDue> {
    override fun compare(a: HFMaintenanceDue, b: HFMaintenanceDue): Int =
        compareValues(a.urgency, b.urgency)
}
