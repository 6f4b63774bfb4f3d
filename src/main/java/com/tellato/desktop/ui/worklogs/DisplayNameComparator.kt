/*
 * Orders user profiles alphabetically by display name, ignoring letter case by lowercasing both
 * names.
 */
package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFUserProfile
import java.util.Comparator

class DisplayNameComparator : Comparator<HFUserProfile> {
    /**
     * Case-insensitive by displayName.
     */
    override fun compare(a: HFUserProfile, b: HFUserProfile): Int =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
