/*
 * Sorts reimbursements newest-first by createdAt text; a null counts as empty, so it sorts last.
 */
package com.tellato.desktop.data

import com.tellato.core.model.HFReimbursement

internal class ReimbursementCreatedAtDescComparator : Comparator<HFReimbursement> {
    override fun compare(a: HFReimbursement, b: HFReimbursement) =
        compareValues(b.createdAt.orEmpty(), a.createdAt.orEmpty())
}
