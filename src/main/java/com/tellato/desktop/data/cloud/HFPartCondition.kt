package com.tellato.desktop.data.cloud

/**
 * Part-condition values, each with its raw stored value and a display label.
 */
enum class HFPartCondition(val raw: String, val label: String) {
    NEW("new", "New"),
    NEW_SURPLUS("new_surplus", "New surplus"),
    OVERHAULED("overhauled", "Overhauled"),
    REPAIRED("repaired", "Repaired"),
    INSPECTED("inspected", "Inspected"),
    SERVICEABLE("serviceable", "Serviceable"),
    AS_REMOVED("as_removed", "As removed");

    companion object {
        /**
         * Exact, case-sensitive match on raw; null or an unknown value yields null instead of
         * throwing.
         */
        fun from(raw: String?): HFPartCondition? = entries.firstOrNull { it.raw == raw }
    }
}
