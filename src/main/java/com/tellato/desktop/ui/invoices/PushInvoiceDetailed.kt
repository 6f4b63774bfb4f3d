/*
 * Pushes one invoice to QuickBooks as a draft through the shared store, then clears the busy flag
 * and reports the result in the caller's error flag and message.
 */
package com.tellato.desktop.ui.invoices

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.i18n.t

internal suspend fun pushInvoiceDetailed(
    d: HFInvoice,
    busy: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    val r = SharedStore.quickBooksPushInvoiceDetailed(d.id)
    busy.value = false
    // An error outranks warnings, and warnings still set the error flag even though the draft
    // exists.
    when {
        r.error != null -> { isError.value = true; msg.value = r.error }
        r.warnings.isNotEmpty() -> {
            isError.value = true; msg.value = t("In QuickBooks as a draft, but: %s", r.warnings.joinToString(" "))
        }
        else -> { isError.value = false; msg.value = t("Sitting in QuickBooks as a draft. Nothing sent yet.") }
    }
}
