/*
 * Runs the customer import through the shared store and turns its result into busy, error and
 * message state for the settings screen.
 */
package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.tellato.desktop.data.SharedStore

internal suspend fun importQuickBooksCustomers(busy: MutableState<Boolean>, isError: MutableState<Boolean>, msg: MutableState<String?>) {
    val r = SharedStore.quickBooksImportCustomers()
    // Busy clears before either branch, so a failure also ends it.
    busy.value = false
    when (r) {
        is SharedStore.CreateResult.Success -> { isError.value = false; msg.value = "Customers imported." }
        is SharedStore.CreateResult.Error -> { isError.value = true; msg.value = r.message }
    }
}
