/*
 * Pairs each stored log entry type string with a display label and derives which extra records an
 * entry of that type calls for.
 */
package com.tellato.desktop.data.cloud

enum class HFLogEntryType(val raw: String, val label: String) {
    MAINTENANCE("maintenance", "Maintenance"),
    PREVENTIVE("preventive", "Preventive maintenance"),
    ANNUAL("annual", "Annual inspection"),
    ONE_HUNDRED_HOUR("100_hour", "100-hour inspection"),
    PROGRESSIVE("progressive", "Progressive inspection"),
    AD_COMPLIANCE("ad_compliance", "AD compliance"),
    MAJOR_REPAIR("major_repair", "Major repair"),
    MAJOR_ALTERATION("major_alteration", "Major alteration"),
    ALTIMETER_STATIC("altimeter_static", "Altimeter / static system"),
    TRANSPONDER("transponder", "Transponder"),
    ELT("elt", "ELT"),
    CUSTOM("custom", "Custom");

    /**
     * Only the annual, 100-hour and progressive types count as inspections.
     */
    val isInspection: Boolean get() = this == ANNUAL || this == ONE_HUNDRED_HOUR || this == PROGRESSIVE

    /**
     * Follows isInspection exactly, so changing the inspection set also changes which types need
     * an airworthiness finding.
     */
    val needsAirworthinessFinding: Boolean get() = isInspection
    /**
     * Narrower than isInspection, because a 100-hour inspection is left out.
     */
    val needsIA: Boolean get() = this == ANNUAL || this == PROGRESSIVE
    /**
     * True only for major repair and major alteration.
     */
    val needs337: Boolean get() = this == MAJOR_REPAIR || this == MAJOR_ALTERATION

    val isCustom: Boolean get() = this == CUSTOM
    companion object {
        /**
         * Null or unmatched strings become MAINTENANCE, not CUSTOM, and matching is
         * case-sensitive.
         */
        fun from(raw: String?): HFLogEntryType = entries.firstOrNull { it.raw == raw } ?: MAINTENANCE
    }
}
