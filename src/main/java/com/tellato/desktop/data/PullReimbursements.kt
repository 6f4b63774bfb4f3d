package com.tellato.desktop.data

import com.tellato.core.model.HFReimbursement

/**
 * Org-wide reimbursements, or null on failure. An empty list is a successful
 * result and is returned as-is.
 */
internal suspend fun fetchReimbursements(orgId: String): List<HFReimbursement>? =
    runCatching { SharedStore.cloud.fetchReimbursements(orgId) }.getOrNull()
