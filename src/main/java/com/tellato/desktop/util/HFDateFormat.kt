package com.tellato.desktop.util

import com.tellato.core.hfLocalDay
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * MM/DD/YYYY for ALL user-facing surfaces.
 *
 * Data storage stays ISO "YYYY-MM-DD" (LocalDate.toString()). Format only at
 * the UI boundary. Input parsing accepts several common forms so pasted data
 * and legacy rows parse; unparseable input never throws.
 *
 * Accepted inputs:
 *  - ISO LocalDate            "2026-07-13"        yyyy-MM-dd
 *  - Full ISO with time       "2026-07-13T14:01:40.100Z" (prefix-trimmed)
 *  - US full slash            "7/13/2026" / "07/13/2026"   M/d/yyyy
 *  - US full dash             "7-13-2026"                  M-d-yyyy
 *  - US two-digit year        "7/13/26"                    M/d/yy
 *
 * Display output: MM/DD/YYYY (full) or MM/DD (short).
 */
object HFDateFormat {

    /** Canonical UI date format — month-first, zero-padded. NEVER use yyyy-MM-dd in UI. */
    val US_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy")

    /** Compact UI date — "07/13". Use only in tight cells (lists, board rows). */
    val US_DATE_SHORT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd")

    private val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    private val SLASH_FULL: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d/yyyy")
    private val DASH_FULL: DateTimeFormatter = DateTimeFormatter.ofPattern("M-d-yyyy")
    private val SLASH_TWO_DIGIT: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d/yy")

    /**
     * Storage ISO ("YYYY-MM-DD") or any full ISO timestamp → MM/DD/YYYY.
     * Unparseable input is returned trimmed-as-is (never throws). Blank → "".
     */
    fun isoToUS(iso: String?): String {
        // Null and whitespace-only input both count as blank.
        val s = iso?.trim().orEmpty()
        if (s.isEmpty()) return ""
        // Unparseable text comes back trimmed, e.g. " soon " shows as "soon".
        return parseToLocalDate(s)?.format(US_DATE) ?: s
    }

    /**
     * Same as [isoToUS] but lets the caller decide what blank/unparseable maps
     * to — e.g. pass "—" so the label reads like other empty fields.
     */
    fun isoToUSOr(iso: String?, fallback: String): String {
        val s = iso?.trim().orEmpty()
        if (s.isEmpty()) return fallback
        // Unlike isoToUS, the fallback also replaces unparseable text, so unparsed input never
        // reaches the label.
        return parseToLocalDate(s)?.format(US_DATE) ?: fallback
    }

    /** Any accepted form → storage ISO "YYYY-MM-DD", or null when unparseable. */
    fun parseUserDateToIso(input: String): String? = parseToLocalDate(input)?.format(ISO_DATE)

    /**
     * Tolerant parser used by both directions. Order matters: ISO date or
     * full-ISO timestamp (first 10 chars) first, then the US slash/dash
     * variants, then two-digit year.
     */
    private fun parseToLocalDate(raw: String): LocalDate? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Full ISO timestamp / ISO date "2026-07-13" — date = first 10 chars.
        runCatching { return LocalDate.parse(s.take(10), ISO_DATE) }
        // US slash, full year: 7/13/2026 or 07/13/2026
        runCatching { return LocalDate.parse(s, SLASH_FULL) }
        // US dash, full year: 7-13-2026
        runCatching { return LocalDate.parse(s, DASH_FULL) }
        // US slash, two-digit year: 7/13/26 → 2026
        runCatching {
            // This form is tried last because a two-digit year fails the four-digit yyyy patterns
            // above and only parses here.
            val d = LocalDate.parse(s, SLASH_TWO_DIGIT)
            // "yy" parses into 2000–2099; years 50–99 are moved back to 1950–1999.
            return if (d.year in 2050..2099) d.minusYears(100) else d
        }
        // Every form failed; each caller maps this to its own fallback or to null.
        return null
    }
}

/**
 * Render a job/timesheet timestamp as its ISO day in the viewer's LOCAL time
 * zone (via [hfLocalDay]) instead of raw-prefixing `.take(10)`, which reports
 * the UTC day. When the timestamp can't be resolved, falls back to its first
 * 10 characters.
 */
fun hfDay(ts: String): String = hfLocalDay(ts)?.toString() ?: ts.take(10)
