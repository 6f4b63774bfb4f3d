package com.tellato.desktop.data.model

import com.tellato.desktop.util.HFNum
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An invoice or quote row, with the QuickBooks sync state stored alongside it.
 *
 * Quotes (`doc_type = "quote"`) share the same columns as invoices. A row without
 * a `doc_type` decodes as an invoice.
 */
@Serializable
data class HFInvoice(
    val id: String,
    @SerialName("org_id") val orgId: String,
    /** "invoice" | "quote". */
    @SerialName("doc_type") val docType: String = "invoice",
    /** Document number; null for a draft without one. */
    @SerialName("invoice_number") val invoiceNumber: String? = null,
    /** YYYY-MM-DD. */
    @SerialName("issued_on") val issuedOn: String? = null,
    /** YYYY-MM-DD. */
    @SerialName("due_on") val dueOn: String? = null,
    val terms: String = "",
    @SerialName("plane_id") val planeId: String? = null,
    /** Optional customer link. */
    @SerialName("customer_id") val customerId: String? = null,
    /** Linked work order, if any. */
    @SerialName("work_order_id") val workOrderId: String? = null,
    /** draft, sent, overdue, partial, paid, void; quotes also accepted, rejected, expired. */
    val status: String = "draft",
    @SerialName("labor_hours") val laborHours: Double = 0.0,
    /** Cents per hour; null = no labor block. */
    @SerialName("labor_rate_cents") val laborRateCents: Long? = null,
    /** Parts total in cents. */
    @SerialName("parts_cents") val partsCents: Long = 0L,
    @SerialName("tax_cents") val taxCents: Long = 0L,
    /** Invoice-level tax rate in millipercent; null = no rate. */
    @SerialName("tax_rate_mpct") val taxRateMpct: Int? = null,
    /** Which part of the subtotal the tax applies to; defaults to "all". */
    @SerialName("tax_scope") val taxScope: String = "all",
    @SerialName("subtotal_cents") val subtotalCents: Long = 0L,
    @SerialName("total_cents") val totalCents: Long = 0L,
    val notes: String = "",
    /** Outstanding amount in cents, when known. */
    @SerialName("balance_cents") val balanceCents: Long? = null,
    /** QuickBooks' email status; "EmailSent" means the customer was emailed. */
    @SerialName("qbo_email_status") val qboEmailStatus: String? = null,
    /** Timestamp of the last sync; null = never. */
    @SerialName("last_synced_at") val lastSyncedAt: String? = null,
    /** QuickBooks transaction id; set once the document is in QuickBooks. */
    @SerialName("qbo_invoice_id") val qboInvoiceId: String? = null,
    /** QuickBooks' document number. */
    @SerialName("qbo_doc_number") val qboDocNumber: String? = null,
    /** Timestamp of the push; null = never pushed. */
    @SerialName("pushed_at") val pushedAt: String? = null,
    /** Last error message, if any. */
    @SerialName("last_error") val lastError: String? = null,
    @SerialName("period_start") val periodStart: String? = null,
    @SerialName("period_end") val periodEnd: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("created_by_user_id") val createdByUserId: String? = null,
    @SerialName("created_by_user_name") val createdByUserName: String? = null,
    /** Invoice this quote was converted into, if any. */
    @SerialName("converted_to_invoice_id") val convertedToInvoiceId: String? = null,
    /** Date the quote was accepted. */
    @SerialName("accepted_on") val acceptedOn: String? = null,
) {
    // Any docType other than "quote", including unknown values, is treated as an invoice.
    val isQuote: Boolean get() = docType == "quote"

    /** True once this quote has been converted into an invoice. */
    val isConverted: Boolean get() = convertedToInvoiceId != null

    /** On-screen type. */
    val typeLabel: String get() = if (isQuote) "Quote" else "Invoice"

    /** The document number or, with no number yet, "Invoice —" / "Quote —". */
    val label: String get() = invoiceNumber ?: "$typeLabel —"

    /** Human-readable status; unknown words are shown as they are. */
    val statusLabel: String get() = when (status) {
        "sent"     -> "Sent"
        "overdue"  -> "Overdue"
        "partial"  -> "Part paid"
        "paid"     -> "Paid"
        "void"     -> "Void"
        "accepted" -> "Accepted"
        "rejected" -> "Declined"
        "expired"  -> "Expired"
        "draft"    -> "Draft"
        else       -> status
    }

    /** A closed quote is settled. */
    val isQuoteClosed: Boolean get() = isQuote && status in setOf("accepted", "rejected", "expired", "void")

    /** What this document leaves receivable: quotes, paid and void are 0. */
    val owedCents: Long get() = when {
        // Quotes, paid and void always owe 0, even with a nonzero balanceCents. Otherwise the
        // balance wins, and the total is used only when no balance is known: a sent invoice with
        // total 20000 and no balance owes 20000.
        isQuote || status == "paid" || status == "void" -> 0L
        else -> balanceCents ?: totalCents
    }

    /** True if this invoice has been paid in full. */
    val isPaid: Boolean get() = !isQuote && status == "paid"

    /** True if this invoice is overdue. */
    val isOverdue: Boolean get() = !isQuote && status == "overdue"

    /** True when QuickBooks reports the document as emailed. */
    val emailedToCustomer: Boolean
        get() = qboEmailStatus == "EmailSent"

    /** Days past due as of [today]; null when not overdue or not yet past the due date. */
    fun daysOverdue(today: LocalDate): Long? {
        // Only the "overdue" status counts; a sent invoice past its due date still gives null.
        if (!isOverdue) return null
        val due = dueOn ?: return null
        // An unparseable due date gives null instead of throwing; LocalDate.parse accepts only ISO
        // YYYY-MM-DD.
        val date = runCatching { LocalDate.parse(due) }.getOrNull() ?: return null
        // Due today or later gives 0 or less, which becomes null; due yesterday gives 1.
        return ChronoUnit.DAYS.between(date, today).takeIf { it > 0 }
    }

    /**
     * "$X of $Y paid" line for a part-paid invoice; null otherwise.
     */
    fun partPaidLine(): String? {
        // Without a known balance the paid share can't be derived, so even a partial invoice gives
        // null.
        val bal = balanceCents ?: return null
        // A zero total never gets a line, so a partial status on an empty document shows nothing.
        if (status == "partial" && totalCents > 0) {
            // Paid share is total minus balance: total 50000 with balance 12000 gives 38000 paid.
            val paid = totalCents - bal
            return "${HFNum.money(paid)} of ${HFNum.money(totalCents)} paid"
        }
        return null
    }

    /**
     * The QuickBooks link, chosen per type:
     * quotes open `estimate?txnId=`, invoices `invoice?txnId=`.
     */
    val qboUrl: String? get() {
        // A blank id counts as absent, matching inQuickBooks.
        val id = qboInvoiceId.takeUnless { it.isNullOrBlank() } ?: return null
        // The document type picks the estimate or invoice path.
        return if (isQuote) "https://qbo.intuit.com/app/estimate?txnId=$id"
        else "https://qbo.intuit.com/app/invoice?txnId=$id"
    }
    /** True once this document exists in QuickBooks. */
    val inQuickBooks: Boolean get() = !qboInvoiceId.isNullOrBlank()

    /** DocNumber in QBO differs from our number. */
    val numberDiverged: Boolean
        get() = !qboDocNumber.isNullOrBlank() &&
            !invoiceNumber.isNullOrBlank() && qboDocNumber != invoiceNumber

    /** Labor subtotal in cents = hours × rate/hr, rounded; 0 with no labor block. */
    val laborCents: Long
        get() {
            // With no rate, labor is 0 whatever laborHours holds.
            val r = laborRateCents ?: return 0L
            // Rounds to the nearest cent, halves upward: 1.5 h at 12500 cents/h gives 18750, and
            // 0.333 h at 10000 gives 3330.
            return Math.round(laborHours * r.toDouble())
        }
}
