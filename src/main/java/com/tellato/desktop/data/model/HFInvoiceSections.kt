package com.tellato.desktop.data.model

/**
 * The fixed categories used to group invoice lines. The key is the line's
 * kind; the label is the uppercase heading shown above each group.
 *
 * `manual` is the fallback for anything without a known kind.
 */
object HFInvoiceSections {
    /**
     * List order sets the order the groups appear in.
     */
    val ORDER: List<Pair<String, String>> = listOf(
        "sched_maint" to "SCHEDULED MAINTENANCE",
        "squawk" to "DISCREPANCIES FOUND",
        "work_log" to "WORK PERFORMED",
        "labor" to "LABOR",
        "part" to "PARTS",
        "manual" to "OTHER",
    )

    /**
     * Must stay a key in ORDER, or lines of unknown kind would fall into no group.
     */
    const val FALLBACK = "manual"

    private val known = ORDER.map { it.first }.toSet()

    /** Normalise an arbitrary source/line type to a known bucket. */
    fun sectionFor(sourceType: String?): String =
        if (sourceType != null && known.contains(sourceType)) sourceType else FALLBACK

    /**
     * Partition [lines] into the ordered [ORDER] buckets, preserving the lines'
     * original order within each bucket. Empty buckets are dropped. [kindOf]
     * reads the bucket key off a line.
     */
    fun <T> group(lines: List<T>, kindOf: (T) -> String?): List<Pair<Pair<String, String>, List<IndexedValue<T>>>> {
        // Indexed first, so each row keeps its position in the original list.
        val indexed = lines.withIndex().toList()
        return ORDER.mapNotNull { section ->
            val rows = indexed.filter { sectionFor(kindOf(it.value)) == section.first }
            if (rows.isEmpty()) null else section to rows
        }
    }
}
