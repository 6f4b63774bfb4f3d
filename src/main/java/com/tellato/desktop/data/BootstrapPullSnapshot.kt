/*
 * Wraps the shared store's snapshot pull for one organization as a suspend action.
 */
package com.tellato.desktop.data

internal fun bootstrapPullSnapshot(orgId: String): suspend () -> Unit = { SharedStore.pullSnapshot(orgId) }
