/*
 * Gives each due-item filter the raw kind strings it accepts and a display label; the AD, SB and
 * AWL labels skip translation through t.
 */
package com.tellato.desktop.ui.maintenance

import com.tellato.desktop.i18n.t

// Filters due items by kind; ALL matches every kind.
enum class DueKindFilter(val kinds: Set<String>) {
    /**
     * ALL holds an empty set, so it matches only through the identity check in matches.
     */
    ALL(emptySet()),
    MANUAL_TASK(setOf("ata")),
    AD(setOf("ad")),
    SB(setOf("sb")),
    /**
     * INSPECTION accepts two kinds, so both "inspection_package" and "recurring_check" return
     * true.
     */
    INSPECTION(setOf("inspection_package", "recurring_check")),
    LIFE_LIMITED(setOf("component_life_limit")),
    AWL(setOf("awl"));

    fun matches(kind: String): Boolean = this == ALL || kind in kinds

    val label
        get() = when (this) {
            ALL -> t("All")
            MANUAL_TASK -> t("Manual task")
            AD -> "AD"
            SB -> "SB"
            INSPECTION -> t("Inspection")
            LIFE_LIMITED -> t("Life-limited")
            AWL -> "AWL"
        }
}
