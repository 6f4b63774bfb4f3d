package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFInvoice
import kotlin.comparisons.compareValues

/**
 * Descending by createdAt string. A null createdAt counts as empty, so it sorts last.
 */
internal class InvoiceCreatedAtDescComparator : Comparator<HFInvoice> {
    override fun compare(a: HFInvoice, b: HFInvoice): Int =
        compareValues(b.createdAt.orEmpty(), a.createdAt.orEmpty())
}
