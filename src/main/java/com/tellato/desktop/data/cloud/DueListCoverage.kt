package com.tellato.desktop.data.cloud

/**
 * Post-parse due-list coverage check.
 *
 * It reads the document's text page by page, finds every task header line
 * (e.g. `AD 11-01-08-386(1) Frequency : AT EVERY LDG`), and reconciles that set against
 * the parsed rows. Codes that are headed more often than rows were produced for them are
 * reported as missed. Dense pages that yielded neither a task header nor a checklist
 * sequence line are flagged as well.
 */
object DueListCoverage {

    data class PageStat(val page: Int, val chars: Int, val taskLines: Int)
    data class MissedTask(val code: String, val shortBy: Int, val sample: String, val page: Int)
    data class Report(
        val pages: List<PageStat>,
        val headerLines: Int,
        val missed: List<MissedTask>,
        /** Dense text pages with neither a task header nor a checklist sequence line. */
        val starvedPages: List<PageStat>,
    ) {
        val isClean: Boolean get() = missed.isEmpty() && starvedPages.isEmpty()
        val shortBy: Int get() = missed.sumOf { it.shortBy }
        /** Human-readable summary for the scan-complete screen. */
        fun note(): String = when {
            // This lists only three codes, not four, to leave room for the page list.
            starvedPages.isNotEmpty() && missed.isNotEmpty() ->
                " · ⚠ $shortBy task${plural(shortBy)} in the document did not come through " +
                    "(${missed.take(3).joinToString(", ") { it.code }}" +
                    (if (missed.size > 3) ", …" else "") +
                    "), and page${plural(starvedPages.size)} " +
                    "${starvedPages.joinToString(", ") { it.page.toString() }} had text but " +
                    "produced nothing — please review"
            missed.isNotEmpty() ->
                " · ⚠ $shortBy task${plural(shortBy)} in the document did not come through " +
                    "(${missed.take(4).joinToString(", ") { it.code }}" +
                    (if (missed.size > 4) ", …" else "") + ") — please review"
            starvedPages.isNotEmpty() ->
                " · ⚠ page${plural(starvedPages.size)} " +
                    "${starvedPages.joinToString(", ") { it.page.toString() }} had text but " +
                    "produced no work — please review"
            else -> ""
        }

        private fun plural(n: Int) = if (n == 1) "" else "s"
    }

    // A task header must be followed by at least this many description words (four or more
    // letters each); shorter stubs are not counted as task lines.
    private const val MIN_DESCRIPTION_WORDS = 3
    private val WORD_RE = Regex("[A-Za-z]{4,}")
    // A checklist SEQUENCE line ("11 Cargo Hold Compartment Accessible...") is real
    // content, not a dropped task — its presence forgives an empty-header reading.
    private val SEQ_RE = Regex("""^\s*\d{1,2}\s+\S+""")
    // Minimum text length for a page to count as dense.
    private const val STARVED_PAGE_CHARS = 800

    /**
     * How many times this task is headed in the text. Identical header lines are grouped
     * together; with pagination each group counts as the highest number of times it appears
     * on a single page, without pagination each group counts once.
     */
    private fun headedCount(occurrences: List<Pair<Int, String>>, paginated: Boolean): Int =
        occurrences.groupBy { it.second }.values.sumOf { sameText ->
            if (paginated) sameText.groupingBy { it.first }.eachCount().values.maxOrNull() ?: 0
            else 1
        }

    fun analyse(
        pageTexts: List<String>,
        rows: List<ParsedWorkLogRow>,
        // Whether the pages are numbered. When false, repeated header lines count once and
        // no page is reported as starved.
        paginated: Boolean = true,
    ): Report {
        // Occurrences kept per code together with their page number, which is also shown in
        // the report.
        val pages = mutableListOf<PageStat>()
        val headed = mutableMapOf<String, MutableList<Pair<Int, String>>>() // code -> [(page, line)]
        pageTexts.forEachIndexed { idx, text ->
            var taskLines = 0
            text.lineSequence().forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@forEach
                val (code, rest) = TaskCodeClassifier.classify(line) ?: return@forEach
                // Only headers whose remainder holds at least three words of four or more letters
                // count, so bare code references in running text are ignored.
                if (WORD_RE.findAll(rest).count() >= MIN_DESCRIPTION_WORDS) {
                    taskLines++
                    headed.getOrPut(code.number) { mutableListOf() }.add(idx + 1 to line)
                }
            }
            // Page numbers are 1-based. chars is the raw text length, whitespace included.
            pages += PageStat(idx + 1, text.length, taskLines)
        }
        // Index i lines up with pageTexts because exactly one PageStat was added per text, in
        // order.
        val starved = if (!paginated) emptyList() else pages.filterIndexed { i, p ->
            val dense = p.chars >= STARVED_PAGE_CHARS
            val bare = p.taskLines == 0
            // A sequence line ("11 Cargo Hold ...") without a head block is content, not
            // a miss — forgive pages that at least carry one.
            val hasSeq = pageTexts[i].lineSequence().any { SEQ_RE.containsMatchIn(it) }
            dense && bare && !hasSeq
        }

        // Rows produced per bare task number, from each row's reference code and its checklist items.
        val produced = mutableMapOf<String, Int>()
        for (r in rows) {
            credit(produced, r.referenceCode ?: "")
            // Every checklist item credits its own code, so one row can cover several codes, or
            // the same code more than once.
            r.checklistItems.forEach { credit(produced, it.ataCode) }
        }

        // Missed = headed count per code minus the rows produced for it, largest shortfall first.
        val missed = headed.mapNotNull { (code, occurrences) ->
            val short = headedCount(occurrences, paginated) - (produced[code] ?: 0)
            // The sample is cut to 110 characters. The page shown is where the code was first
            // headed, not necessarily where the shortfall is.
            if (short <= 0) null else MissedTask(code, short, occurrences.first().second.take(110), occurrences.first().first)
        }.sortedByDescending { it.shortBy }

        // This uses the same counting as headedCount, so the total shortBy never exceeds
        // headerLines.
        val headerLines = headed.values.sumOf { headedCount(it, paginated) }

        return Report(pages, headerLines, missed, starved)
    }

    // Counts one produced row under the bare task number of a reference code
    // ("AD 52-21-08-00-00A" -> "52-21-08-00-00A").
    private fun credit(produced: MutableMap<String, Int>, code: String) {
        // Each prefix is stripped at most once and is case-sensitive. Everything after the first
        // space is dropped. A null reference code becomes empty and credits nothing.
        val bare = code.removePrefix("ATA ").removePrefix("AD ").removePrefix("SB ")
            .trim().substringBefore(' ')
        if (bare.isNotEmpty()) produced[bare] = (produced[bare] ?: 0) + 1
    }
}
