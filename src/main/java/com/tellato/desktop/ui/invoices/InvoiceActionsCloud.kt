/*
 * Changes one row of the hf_invoices table through the shared Supabase client, asking the server
 * to return the affected ids so that a zero-row result becomes an error with a translated message.
 */
package com.tellato.desktop.ui.invoices

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import com.tellato.desktop.i18n.t

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.serialization.Serializable

object InvoiceActionsCloud {
    private fun client() = SupabaseClientProvider.client

    /**
     * Property names serialize as the JSON keys of the request body, so they must match the
     * table's column names.
     */
    @Serializable private data class PaymentPatch(val status: String, val balance_cents: Long)
    @Serializable private data class IdRow(val id: String)

    /** Mark paid / unpaid: writes the invoice's status and balance, and fails when no row was updated. */
    suspend fun markPaid(invoiceId: String, paid: Boolean, totalCents: Long) {
        val (status, balance) = InvoiceRules.paymentPatch(paid, totalCents)
        val rows = client().postgrest.from("hf_invoices")
            .update(PaymentPatch(status, balance)) {
                // select() asks the server to send back the changed rows, which the emptiness
                // check below relies on.
                select()
                filter { eq("id", invoiceId) }
            }.decodeList<IdRow>()
        if (rows.isEmpty()) error(t("Nothing changed — you may not have permission, or it was deleted."))
    }

    /** Hard delete; fails when no row was removed. */
    suspend fun delete(invoiceId: String) {
        val rows = client().postgrest.from("hf_invoices")
            .delete {
                select()
                filter { eq("id", invoiceId) }
            }.decodeList<IdRow>()
        // error throws IllegalStateException, so callers see a delete that matched nothing as a
        // failure.
        if (rows.isEmpty()) error(t("That document wasn't deleted — you may not have permission to remove it."))
    }
}
