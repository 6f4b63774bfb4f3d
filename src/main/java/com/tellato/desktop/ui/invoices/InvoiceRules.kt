package com.tellato.desktop.ui.invoices

import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.i18n.t
import java.math.BigDecimal

/**
 * Pure rules for the Invoices surface: the QuickBooks-ownership gate and the refusal
 * texts, kept free of Compose.
 */
object InvoiceRules {

    /** Once an invoice lives in QuickBooks, its payment is recorded there instead of here. */
    fun qboOwnsPayment(): String =
        t("QuickBooks owns this one — record the cheque there and it'll show as paid here on the next sync.")

    fun qboOwnsDelete(): String =
        t("It's in QuickBooks. Void it there instead.")

    /** A quote is not paid-able, so Mark-paid is simply not offered on it. */
    fun offersMarkPaid(d: HFInvoice): Boolean = !d.isQuote

    /**
     * The quote check comes first, so a quote that is also in QuickBooks is told to convert rather
     * than to record payment there.
     */
    fun markPaidRefusal(d: HFInvoice): String? = when {
        d.isQuote -> t("A quote isn't paid — convert it to an invoice first.")
        d.inQuickBooks -> qboOwnsPayment()
        else -> null
    }

    fun deleteRefusal(d: HFInvoice): String? = when {
        d.inQuickBooks -> qboOwnsDelete()
        else -> null
    }

    /**
     * Returns null when editable; otherwise the reason why not.
     */
    fun editRefusal(d: HFInvoice): String? = when {
        // QuickBooks is checked before paid, so a paid invoice that is also in QuickBooks sends
        // the user to QuickBooks.
        d.inQuickBooks -> t("It's already in QuickBooks. Edit it there.")
        d.isPaid -> t("It's paid. A paid invoice can't be edited.")
        else -> null
    }

    /** Mark paid → ("paid", 0) owed; undo → ("sent", total). Pure so it's testable. */
    fun paymentPatch(paid: Boolean, totalCents: Long): Pair<String, Long> =
        if (paid) "paid" to 0L else "sent" to totalCents

    /**
     * Invoices CSV — plain text, no dependency.
     */
    fun invoicesCsv(
        docs: List<HFInvoice>,
        customerName: (String?) -> String?,
        tail: (String?) -> String?,
        shopDate: (String?) -> String,
    ): String = buildString {
        // Column order here must match the cell order built for each row below.
        appendLine("Number,Type,Status,Customer,Aircraft,Issued,Due,Terms,Subtotal,Tax,Total,Balance")
        for (d in docs) {
            // Cents become a two-decimal string with no exponent: 12345 gives "123.45" and -5
            // gives "-0.05".
            fun amount(c: Long) = BigDecimal.valueOf(c, 2).toPlainString()
            appendLine(
                listOf(
                    d.invoiceNumber.orEmpty(),
                    d.typeLabel,
                    d.statusLabel,
                    customerName(d.customerId).orEmpty(),
                    tail(d.planeId).orEmpty(),
                    shopDate(d.issuedOn),
                    shopDate(d.dueOn),
                    d.terms,
                    amount(d.subtotalCents),
                    amount(d.taxCents),
                    amount(d.totalCents),
                    amount(d.owedCents),
                ).joinToString(",") { csvCell(it) }
            )
        }
    }

    /**
     * A cell holding a comma, quote or line break is wrapped in quotes with inner quotes doubled,
     * so a"b becomes "a""b". Any other cell passes through unchanged.
     */
    fun csvCell(s: String): String =
        if (s.contains(',') || s.contains('"') || s.contains('\n') || s.contains('\r')) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else {
            s
        }
}
