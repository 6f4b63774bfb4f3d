/*
 * Holds one aircraft's finance figures as an immutable value, whose only derived member compares
 * the invoiced total with the quote.
 */
package com.tellato.desktop.ui.finances

/** One aircraft's finance rollup. [vsQuote] = invoiced − quoted (negative = under estimate). */
data class FinanceRow(
    val tail: String,
    val type: String?,
    val visitLabel: String?,
    val visitSub: String?,
    val hasVisit: Boolean,
    val quoted: Double?,
    val invoiced: Double,
    val invLabor: Double,
    val invParts: Double,
    val invOther: Double,
    val laborCost: Double,
    val partsCost: Double,
    val margin: Double,
    val hours: Double,
    val unattributedHours: Double,
    val perHour: Double?,
) {
    /**
     * Null when no quote exists; recomputed on every read and kept out of equals and copy, e.g.
     * quoted 1000 and invoiced 1200 give 200.
     */
    val vsQuote: Double? get() = quoted?.let { invoiced - it }
}
