/*
 * Asks the shared store to reload the QuickBooks connection status, returning nothing.
 */
package com.tellato.desktop.ui.settings

import com.tellato.desktop.data.SharedStore

internal suspend fun refreshQuickBooks() {
    SharedStore.refreshQuickBooksStatus()
}
