package com.tellato.desktop.data.cloud

import com.tellato.desktop.util.HFNum
import java.math.BigDecimal
import java.util.Locale

/**
 * Parse a displayed tach value back to a Double; null when blank, unparseable or negative.
 */
fun hfParseLogHours(s: String): Double? {
    val t = s.trim()
    // Whitespace-only input counts as blank.
    if (t.isEmpty()) return null
    val v = HFNum.parseNum(t)
    // A null result covers blank, unparseable and negative readings alike.
    return if (v != null && v >= 0) v else null
}

/** Format a tach reading: whole values get one decimal, fractional ones drop trailing zeros. */
fun hfFormatLogHours(h: Double): String =
    if (h == Math.rint(h)) String.format(Locale.ROOT, "%.1f", h)
    else BigDecimal.valueOf(h).stripTrailingZeros().toPlainString()
