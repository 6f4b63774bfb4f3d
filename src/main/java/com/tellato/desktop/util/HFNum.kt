package com.tellato.desktop.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Number text for money and editable fields: cents shown as dollars, and the plain decimal text
 * that quantity, hours and rate fields hold and parse back.
 */
object HFNum {
    private val usd: NumberFormat = NumberFormat.getCurrencyInstance(Locale.US)

    /** 123456 cents gives "$1,234.56"; negatives get a leading minus. */
    fun money(cents: Long): String = usd.format(BigDecimal.valueOf(cents, 2))

    /** Cents as field text: 1250 gives "12.50". */
    fun field(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString()

    /** Hours rounded to the hundredth, trailing zeros dropped: 1.5 gives "1.5", 2.0 gives "2". */
    fun fieldHours(hours: Double): String = fieldNum(BigDecimal.valueOf(hours).setScale(2, RoundingMode.HALF_UP).toDouble())

    /** A number as field text with no trailing zeros and no exponent: 3.0 gives "3". */
    fun fieldNum(v: Double): String = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

    /** Field text back to a number; "$", grouping commas and spaces are ignored. Null when it isn't one. */
    fun parseNum(text: String): Double? = text.replace(",", "").replace("$", "").trim().toDoubleOrNull()

    /** A quantity or hours field: a number that isn't negative, else null. */
    fun parseQty(text: String): Double? = parseNum(text)?.takeIf { it >= 0 }
}
