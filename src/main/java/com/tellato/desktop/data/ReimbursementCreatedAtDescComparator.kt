package com.tellato.desktop.data

import com.tellato.core.model.HFReimbursement

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ReimbursementCreatedAtDescComparator : Comparator<HFReimbursement> {
    /**
     * Newest first, compared as text; a null createdAt becomes "" and sorts last.
     */
    override fun compare(a: HFReimbursement, b: HFReimbursement) =
        compareValues(b.createdAt.orEmpty(), a.createdAt.orEmpty())
}
