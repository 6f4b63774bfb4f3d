package com.tellato.desktop.ui.worklogs

import com.tellato.core.model.HFUserProfile
import java.util.Comparator

class DisplayNameComparator<T> : Comparator<T> {
    /**
     * Case-insensitive by displayName; any T that isn't HFUserProfile throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as HFUserProfile).displayName.lowercase(), (b as HFUserProfile).displayName.lowercase())
}
