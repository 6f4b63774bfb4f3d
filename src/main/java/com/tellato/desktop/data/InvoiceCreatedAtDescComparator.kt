package com.tellato.desktop.data

import com.tellato.desktop.data.model.HFInvoice

// Invoices newest-first by createdAt; a missing timestamp compares as empty.

internal class InvoiceCreatedAtDescComparator : Comparator<HFInvoice> {
    /**
     * Descending by createdAt string. A null createdAt counts as empty, so it sorts last.
     * Timestamps compare as text; since "" is smallest, undated invoices end up after all dated
     * ones.
     */
    override fun compare(a: HFInvoice, b: HFInvoice) =
        compareValues(b.createdAt.orEmpty(), a.createdAt.orEmpty())
}
