package com.tellato.desktop.data.model

import com.tellato.desktop.util.HFNum

/**
 * One editable row on the invoice draft. Quantity and rate are kept as plain
 * [String]s and parsed via the [HFNum] accessors on every read.
 *
 * [sourceType]/[sourceId] describe where the line was pulled from.
 */
data class HFInvoiceDraftLine(
    val sourceType: String,
    val sourceId: String?,
    val description: String,
    val include: Boolean = true,
    val qty: String = "1",
    val rate: String = "",
    val item: String = "",
    val jobKey: String? = null,
    val partNumber: String? = null,
) {
    /** qty × rate in whole cents (rounded). Zero when either side is unparseable. */
    val amountCents: Long
        get() {
            // A blank or unparseable value counts as 0, so the line totals zero instead of
            // failing.
            val q = HFNum.parseQty(qty)?.toDouble() ?: 0.0
            val r = HFNum.parseNum(rate)?.toDouble() ?: 0.0
            // Rounds once, on the product: qty 3 at rate 12.5 gives 3750 cents.
            return Math.round(q * r * 100.0)
        }
}
