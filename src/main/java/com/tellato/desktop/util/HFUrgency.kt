package com.tellato.desktop.util

import com.tellato.desktop.i18n.t
import java.util.Locale

/**
 * Workflow-level urgency terms.
 *
 * The canonical persisted terms are:
 *
 *   - [AOG]    → "urgentAOG"   (aircraft-on-ground operational state)
 *   - [NORMAL] → "normal"
 *   - [LOW]    → "low"
 *
 * [normalize] maps the `"aog"` alias (any case) to [AOG] and blank
 * values to [NORMAL].
 */
object HFUrgency {

    /** Persisted canonical term for AOG. */
    const val AOG: String = "urgentAOG"

    /** Persisted canonical term for normal urgency. */
    const val NORMAL: String = "normal"

    /** Persisted canonical term for low urgency. */
    const val LOW: String = "low"

    /** True for the canonical AOG term and the "aog" alias, ignoring case and surrounding whitespace. */
    fun isAog(raw: String?): Boolean {
        // A null raw value leaves v null, so null is never AOG.
        val v = raw?.trim()?.lowercase(Locale.ROOT)
        return v == AOG.lowercase(Locale.ROOT) ||
            v == "aog"
    }

    /**
     * Normalize a raw value. AOG terms → [AOG], null / blank → [NORMAL],
     * anything else → trimmed and lowercased.
     */
    fun normalize(raw: String?): String = when {
        // The alias is rewritten to the canonical term so stored values can be compared with ==.
        isAog(raw) -> AOG
        raw.isNullOrBlank() -> NORMAL
        else -> raw.trim().lowercase(Locale.ROOT)
    }

    /** Human label for a raw value; unknown values are shown uppercased. */
    fun label(raw: String?): String = when (normalize(raw)) {
        // This matches on the normalized term, so " Low " and "LOW" both get the LOW label.
        // Unknown values are uppercased from raw, e.g. "high" -> "HIGH".
        NORMAL -> t("NORMAL")
        LOW -> t("LOW")
        AOG -> "AOG"
        else -> (raw ?: "").uppercase(Locale.ROOT)
    }
}
