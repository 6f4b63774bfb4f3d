package com.tellato.core

/** How invoice lines are tied to the job (squawk, work log, scheduled item) they bill. */
object HFInvoiceJobs {
    /** The key that groups a job's lines: "squawk:<id>". */
    fun key(sourceType: String, id: String): String = "$sourceType:$id"
}
