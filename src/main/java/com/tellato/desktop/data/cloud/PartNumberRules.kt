package com.tellato.desktop.data.cloud

/**
 * Part-number heuristics, used to recognise a part-number column and part numbers
 * in free text. Kept conservative: accept real part numbers, reject dates, task
 * numbers and narrative words.
 */
object PartNumberRules {

    /** Uppercase tokens like `11-000298-3`, `NAS1611-32A`, `123-456`. */
    val TOKEN = Regex("""(?<![A-Za-z0-9\-/.])[A-Z0-9]+(?:[\-/.][A-Z0-9]+)*(?![A-Za-z0-9]|[\-/.][A-Za-z0-9])""")

    /** Equipment codes like `123456-1-234`. */
    val EQUIPMENT_CODE = Regex("^\\d{6}-\\d{1,2}-\\d{3}$")

    private val ATA = Regex("^\\d{2}-\\d{2}(?:-\\d{2})?$")                        // 32-41-00
    private val TAIL = Regex("^N\\d{1,5}[A-Z]{0,2}$")                              // aircraft tail
    private val MEASURE = Regex(                                                   // 28VDC, 5KHZ, ...
        "^\\d+(?:\\.\\d+)?(?:V|VDC|VAC|HR|HRS|PSI|PSIG|KG|LB|LBS|MM|CM|IN|FT|" +
        "KT|KTS|HZ|KHZ|MHZ|A|W|NM|DEG|RPM|ST|ND|RD|TH|X)$")
    private val DATEISH = Regex("^(?:\\d{1,2}[-/.]\\d{1,2}[-/.]\\d{2,4}|\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2})$")
    private val TASK_LIKE = Regex(
        "^\\d{2}-\\d{2}-\\d{2}(?:-|$)" +            // 72-00-00 / 72-00-00-…
        "|^[\\d-]*\\d-\\d{2}-\\d{2}$" +             // 24-00-01 / 079-50-00
        "|^\\d{2}-\\d{3}-\\d{3}$" +                 // 36-210-001
        "|^\\d+(?:-\\d+){3,}$")                     // 12-12-12-12
    private val WORD_RUN = Regex("[A-Z]{5,}|^\\d{3,}[A-Z]{3,}$")
    private val ZONE_OR_STATION = Regex(
        "^\\d{3}[A-Z]{1,3}$" +                       // 730RH
        "|^(?:FS|WS|BL|WL|STA|BS|ZONE)\\d+$" +        // FS450
        "|^(?:\\d{3})?[A-Z]\\d{4}$" +                 // Z2003 / 100Z2003
        "|^[A-Z]-\\d{2}-\\d{2}-\\d{2}")               // K-23-20-30
    private val STOP_PREFIX = setOf(
        "SB", "ASB", "AD", "SIL", "SPB", "ATA", "FIG", "REV", "TR", "CMM",
        "AMM", "IPC", "SRM", "WM", "PAGE", "CHAPTER", "SECTION", "TASK", "ITEM", "SN",
        "EASA", "FAA", "ENAC", "CAA", "MOD", "RTCA", "DO", "POST", "PRE", "MM",
        "MAN", "LOG", "LOEP", "TOC", "FIG", "TABLE", "NOTE", "STEP", "ZONE", "PANEL",
    )

    fun isColumnPartNumber(t: String): Boolean {
        if (t.length < 3 || t.length > 40) return false
        if (!t.first().isLetterOrDigit() || !t.last().isLetterOrDigit()) return false
        if (!t.any { it.isDigit() }) return false                                   // must have a digit
        if (!t.all { (it in 'A'..'Z') || it in '0'..'9' || it == '-' || it == '/' || it == '.' }) return false
        if (ATA.matches(t)) return false
        // Pure numbers need at least four digits: `123` is refused, `1234` passes.
        if (t.all { it.isDigit() } && t.length < 4) return false                    // short pure numbers
        return true
    }

    /** Stricter check for free text: also rejects dates, tasks, measures, zones and document references. */
    fun isFreeTextPartNumber(t: String): Boolean {
        // The column rules apply first, so the length is already 3 to 40 and the characters are
        // limited to that set.
        if (!isColumnPartNumber(t)) return false
        // Require at least 5 characters.
        if (t.length < 5) return false
        if (t.contains('.')) return false
        if (DATEISH.matches(t) || TAIL.matches(t) || MEASURE.matches(t)) return false
        // Only `-` and `/` split segments, since a dot has already been refused.
        val segs = t.split('-', '/')
        if (segs.size > 6) return false                                             // prose
        // Every segment is checked, not only the first, so both `SB-1234` and `1234-SB` are
        // refused.
        if (segs.any { it in STOP_PREFIX }) return false
        if (TASK_LIKE.containsMatchIn(t)) return false                              // task-card numbers
        // The five-letter alternative is unanchored, so a run like `ABCDE` anywhere in the token
        // rejects it.
        if (WORD_RUN.containsMatchIn(t)) return false                               // 5+ letter words run together
        if (ZONE_OR_STATION.containsMatchIn(t)) return false                        // zones / sections
        val allNumeric = t.all { it.isDigit() || it == '-' || it == '/' }
        val letters = t.count { it.isLetter() }
        val digits = t.count { it.isDigit() }
        // `1234567` passes and `123456` fails. `NAS1611` passes because it has 4 digits and 3
        // letters, and 3 ≤ 7 - 3.
        if (segs.size == 1) {
            // Pure digit strings must be 7..12 digits long; mixed ones need at least
            // 3 digits and at most length - 3 letters.
            return if (letters == 0) t.length in 7..12
                   else digits >= 3 && t.length >= 5 && letters <= t.length - 3
        }
        // `12345-1` passes, but `1234-56` fails because its first segment has only four digits.
        if (allNumeric) {
            // Two segments: the first needs 5+ digits; more segments: 7+ digits in total.
            return if (segs.size == 2) segs[0].length >= 5
                   else segs.sumOf { it.length } >= 7
        }
        // `NAS1611-32A` reaches here with 7 digits and passes.
        return digits >= 2                                                          // alpha mixed forms
    }

}
