package com.tellato.core

/** How invoice lines are tied to the job (squawk, work log, scheduled item) they bill. */
object HFInvoiceJobs {
    /** The key that groups a job's lines: "squawk:<id>". */
    fun key(sourceType: String, id: String): String = "$sourceType:$id"

    /** An invoice line as the job rollup reads it; [quantity] is hours on a job or labour line. */
    data class Line(
        val sourceType: String,
        val jobKey: String?,
        val description: String,
        val quantity: Double,
        val unitCents: Long,
        val amountCents: Long,
        val partNumber: String?,
    )

    /** One printed row: a job with its hours, rate and parts, or a line that belongs to no job. */
    data class Row(
        val number: Int,
        val description: String,
        val hours: Double?,
        val rateCents: Long?,
        val partsCents: Long,
        val totalCents: Long,
        val parts: List<Line>,
    )

    private val HOURS = setOf("squawk", "work_log", "sched_maint", "labor")

    /** A row per job key in the order the keys first appear; a line with no key is a row of its own. */
    fun rows(lines: List<Line>): List<Row> {
        val groups = LinkedHashMap<Any, MutableList<Line>>()
        lines.forEachIndexed { i, l -> groups.getOrPut(l.jobKey ?: i) { mutableListOf() }.add(l) }
        return groups.values.mapIndexed { i, group ->
            val parts = group.filter { it.sourceType == "part" }
            val timed = group.filter { it.sourceType in HOURS }
            Row(
                number = i + 1,
                description = (group.firstOrNull { it.sourceType != "part" } ?: group.first()).description,
                hours = timed.takeIf { it.isNotEmpty() }?.sumOf { it.quantity },
                rateCents = timed.map { it.unitCents }.distinct().singleOrNull(),
                partsCents = parts.sumOf { it.amountCents },
                totalCents = group.sumOf { it.amountCents },
                parts = parts,
            )
        }
    }

    /** "2 × Oil filter (P/N CH48110)"; a single part shows no count. */
    fun partLabel(line: Line): String {
        val count = if (line.quantity == 1.0) "" else "${line.quantity.toBigDecimal().stripTrailingZeros().toPlainString()} × "
        return count + line.description + (line.partNumber?.let { " (P/N $it)" } ?: "")
    }
}
