/*
 * Has QuickBooks email one invoice via the shared store, then clears the busy flag and sets the
 * caller's error flag and message from the result.
 */
package com.tellato.desktop.ui.invoices

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.i18n.t

internal suspend fun sendInvoice(
    d: HFInvoice,
    busy: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    val r = SharedStore.quickBooksSendInvoice(d.id)
    busy.value = false
    when (r) {
        is SharedStore.CreateResult.Success -> {
            isError.value = false
            msg.value = t("QuickBooks emailed it.")
        }
        is SharedStore.CreateResult.Error -> {
            isError.value = true
            // A failure shows the store's message as it is, without passing it through t.
            msg.value = r.message
        }
    }
}
