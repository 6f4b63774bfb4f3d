package com.tellato.desktop.data.cloud

import com.tellato.desktop.util.HFInspectionKind
import java.time.LocalDate

/**
 * Reads inspection work cards, work orders and due lists from a PDF's page texts.
 *
 * A task line starts with its task code as [TaskCodeClassifier] reads it (ATA "05-10-00", AD
 * "2020-18-05", SB "SB-32-012"), then its description.
 *
 * - Work card: the text says WORK CARD, WORK ORDER or CHECKLIST. A line naming an inspection
 *   ("100 HOUR INSPECTION", "ANNUAL INSPECTION", "PHASE 2 INSPECTION") starts that inspection's
 *   package; "ADDITIONAL WORK", "DISCREPANCIES" or "SQUAWKS" start the standalone items, as do task
 *   lines before any header.
 * - Due list: the text says DUE LIST. A header line per unit gives its times:
 *   "A/F 1,520.4 HRS 2,100 LDG AS OF 2026-05-01" (A/F, ENG1-3, PROP1-2, APU). An item line is
 *   "<code> <description> [ENG1|PROP1|APU] [P/N x] [S/N x] [REF x]… [[category]] [LH|RH] <clocks> [OVD]".
 *   A clock is "<interval> <unit>" (YRS, MOS, DAYS, HRS, LDG, ENC, CYC), then that unit's last-done
 *   and next-due readings ("100 HRS 1,450.0 HRS 1,550.0 HRS"; one reading is the next due), and
 *   "REM <value> <unit>" for what remains. Dates ("2025-04-15" or "4/15/2025") belong to the calendar
 *   clock: two are last done and next due, one is the next due; with no calendar interval the item is
 *   due once on that date.
 */
object WorkCardParser {

    /** A unit's times in the list header; the key of [Result.unitTimes] is "A/F", "ENG1" … "APU". */
    data class UnitTime(val asOf: String?, val hours: Double?, val cycles: Double?)

    /** One due clock of an item: [unit] is Yrs, Mos, Days, Hrs, Ldg, Enc or Cyc. */
    data class Clock(
        val unit: String,
        val interval: Double?,
        val dueDate: String? = null,
        val dueValue: Double? = null,
        val lastDoneDate: String? = null,
        val lastDoneValue: Double? = null,
        val overdue: Boolean = false,
        val remaining: String? = null,
    ) {
        val isCalendar: Boolean get() = unit in CALENDAR
    }

    /** The due columns of a due-list item; [unit] is the component whose clock it runs on. */
    data class Due(
        val unit: String,
        val baseDescription: String?,
        val position: String?,
        val vendorCategory: String?,
        val partNumber: String?,
        val serialNumber: String?,
        val refs: List<String>,
        val seqChapter: String?,
        val overdue: Boolean,
        val clocks: List<Clock>,
    ) {
        val hasInterval: Boolean get() = clocks.any { it.interval != null }
        val hasNextDue: Boolean get() = clocks.any { it.dueDate != null || it.dueValue != null }
    }

    /** A task line; [inspectionKind] is its package ("100hr", "annual" …) or "standalone". */
    data class ParsedItem(
        val ataCode: String,
        val description: String,
        val pageStart: Int?,
        val inspectionKind: String,
        val codeKind: TaskCodeClassifier.Kind,
        val due: Due? = null,
        val sourceRef: String? = null,
    )

    data class Result(
        val items: List<ParsedItem>,
        val format: String,
        val tailNumber: String?,
        val detectedKinds: Set<String>,
        val unitTimes: Map<String, UnitTime>,
    )

    const val STANDALONE = "standalone"
    private val CALENDAR = setOf("Yrs", "Mos", "Days")
    private val DUE_LIST = Regex("""\bDUE\s+LIST\b""", RegexOption.IGNORE_CASE)
    private val WORK_CARD = Regex("""\b(?:WORK\s*(?:CARD|ORDER)|CHECKLIST)\b""", RegexOption.IGNORE_CASE)
    private val STANDALONE_HEAD = Regex("""\b(?:ADDITIONAL WORK|DISCREPANC|SQUAWKS?\b)""", RegexOption.IGNORE_CASE)
    private val INSPECTION_WORD = Regex("""\b(?:INSPECTION|CHECK)\b""", RegexOption.IGNORE_CASE)
    private val PHASE_NO = Regex("""phase\s*([1-4])""", RegexOption.IGNORE_CASE)
    private val TAIL = Regex("""\bN[1-9][0-9]{0,4}[A-Z]{0,2}\b""")
    private val UNIT_LINE = Regex("""^\s*(A/F|AIRFRAME|ENG\s?[1-3]|PROP\s?[12]|APU)\b(.*)$""", RegexOption.IGNORE_CASE)
    private val NUMBER = """(\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?)"""
    private val VALUE = Regex("""\b(REM\s+)?$NUMBER\s*(YRS?|YEARS?|MOS?|MONTHS?|DAYS?|HRS?|HOURS?|LDG|LANDINGS?|ENC|CYC|CYCLES?)\b""", RegexOption.IGNORE_CASE)
    private val HOURS = Regex("""$NUMBER\s*(?:HRS?|HOURS)\b""", RegexOption.IGNORE_CASE)
    private val CYCLES = Regex("""$NUMBER\s*(?:LDG|LANDINGS|CYC|CYCLES)\b""", RegexOption.IGNORE_CASE)
    private val DATE = Regex("""\b(\d{4}-\d{2}-\d{2}|\d{1,2}/\d{1,2}/\d{4})\b""")
    private val AS_OF = Regex("""\bAS\s+OF\s+(\d{4}-\d{2}-\d{2}|\d{1,2}/\d{1,2}/\d{4})""", RegexOption.IGNORE_CASE)
    private val OVERDUE = Regex("""\b(?:OVD|OVERDUE)\b""", RegexOption.IGNORE_CASE)
    private val UNIT_MARK = Regex("""\b(ENG\s?[1-3]|PROP\s?[12]|APU)\b""", RegexOption.IGNORE_CASE)
    private val PART_NO = Regex("""\bP/N\s+(\S+)""", RegexOption.IGNORE_CASE)
    private val SERIAL_NO = Regex("""\bS/N\s+(\S+)""", RegexOption.IGNORE_CASE)
    private val REF = Regex("""\bREF\s+(\S+)""", RegexOption.IGNORE_CASE)
    private val CATEGORY = Regex("""\[([^\]]+)]""")
    private val POSITION = Regex("""\b(LH|RH|L/H|R/H)$""", RegexOption.IGNORE_CASE)
    private val BARE_CODE = Regex("""^\s*((?:19|20)\d{2}-\d{2}-\d{2}|\d{2}-\d{2}(?:-\d{2})?)(?=\s)""")
    private val NUMBERED = Regex("""^\s*\d{1,3}[.)]\s+(.*[A-Za-z]{3}.*)$""")
    private val SPACES = Regex("""\s+""")

    /** "due_list", "inspection" or "work order" when the pages are one; null otherwise. */
    fun looksLikeWorkCard(pageTexts: List<String>): String? {
        val text = pageTexts.joinToString("\n")
        val hasTasks = pageTexts.any { page -> page.lines().any { taskLine(it) != null } }
        return when {
            !hasTasks -> null
            DUE_LIST.containsMatchIn(text) -> "due_list"
            !WORK_CARD.containsMatchIn(text) -> null
            text.lines().any { taskLine(it) == null && headerKind(it) != null } -> "inspection"
            else -> "work order"
        }
    }

    fun parse(pageTexts: List<String>): Result {
        val format = looksLikeWorkCard(pageTexts)
            ?: return Result(emptyList(), "", null, emptySet(), emptyMap())
        val items = mutableListOf<ParsedItem>()
        val kinds = linkedSetOf<String>()
        var kind = STANDALONE
        pageTexts.forEachIndexed { idx, page ->
            for (line in page.lines()) {
                val task = taskLine(line)
                if (task == null) {
                    headerKind(line)?.let { kind = it; if (it != STANDALONE) kinds += it }
                    continue
                }
                val (code, rest) = task
                val due = if (format == "due_list") due(rest) else null
                val description = due?.let { d -> listOfNotNull(d.baseDescription, d.position).joinToString(" ") }
                    ?: rest.replace(SPACES, " ").trim()
                items += ParsedItem(code.full, description, idx + 1, kind, code.kind, due, "page ${idx + 1} :: ${code.full}")
            }
        }
        val text = pageTexts.joinToString("\n")
        return Result(items, format, TAIL.find(text)?.value, kinds, unitTimes(text))
    }

    /** The task codes that open lines, found without the card grammar, to check [parse] against. */
    fun independentRefs(pageTexts: List<String>): Set<String> =
        pageTexts.flatMap { it.lines() }.mapNotNull { BARE_CODE.find(it)?.groupValues?.get(1)?.uppercase() }.toSet()

    /** The text of each numbered line ("1. Replace the left main tire"). */
    fun parseNumberedItems(texts: List<String>): List<String> =
        texts.flatMap { it.lines() }.mapNotNull { NUMBERED.find(it)?.groupValues?.get(1)?.trim() }

    private fun taskLine(line: String): Pair<TaskCodeClassifier.Code, String>? {
        val (code, rest) = TaskCodeClassifier.classify(line) ?: return null
        return if (rest.count { it.isLetter() } >= 3) code to rest else null
    }

    private fun headerKind(line: String): String? = when {
        STANDALONE_HEAD.containsMatchIn(line) -> STANDALONE
        !INSPECTION_WORD.containsMatchIn(line) -> null
        else -> when (HFInspectionKind.fromTitle(line)) {
            HFInspectionKind.ANNUAL -> "annual"
            HFInspectionKind.PREBUY -> "prebuy"
            HFInspectionKind.PHASE -> "phase_" + PHASE_NO.find(line)!!.groupValues[1]
            HFInspectionKind.HOUR_50 -> "50hr"
            HFInspectionKind.HOUR_100 -> "100hr"
            HFInspectionKind.HOUR_200 -> "200hr"
            null -> null
        }
    }

    private fun unitTimes(text: String): Map<String, UnitTime> {
        val docAsOf = AS_OF.find(text)?.let { iso(it.groupValues[1]) }
        return text.lines().mapNotNull { line ->
            val m = UNIT_LINE.find(line) ?: return@mapNotNull null
            val rest = m.groupValues[2]
            val hours = HOURS.find(rest)?.let { num(it.groupValues[1]) }
            val cycles = CYCLES.find(rest)?.let { num(it.groupValues[1]) }
            if (hours == null && cycles == null) return@mapNotNull null
            val key = m.groupValues[1].uppercase().replace(" ", "").let { if (it == "AIRFRAME") "A/F" else it }
            key to UnitTime(DATE.find(rest)?.let { iso(it.value) } ?: docAsOf, hours, cycles)
        }.toMap()
    }

    private fun due(rest: String): Due? {
        // The description ends where the trailing run of values and dates begins ("100 hour inspection 100 HRS …").
        val marks = (VALUE.findAll(rest) + DATE.findAll(rest)).map { it.range }.sortedBy { it.first }.toList()
        val run = marks.indices.lastOrNull { i -> i == 0 || rest.substring(minOf(marks[i - 1].last + 1, marks[i].first), marks[i].first).any(Char::isLetter) }
        val cut = run?.let { marks[it].first } ?: rest.length
        var desc = rest.substring(0, cut)
        val tail = rest.substring(cut)
        fun take(re: Regex): String? = re.find(desc)?.let { m -> desc = desc.replaceFirst(m.value, " "); m.groupValues[1] }
        val unit = take(UNIT_MARK)?.uppercase()?.replace(" ", "") ?: "A/F"
        val partNumber = take(PART_NO)
        val serialNumber = take(SERIAL_NO)
        val category = take(CATEGORY)?.trim()
        val refs = generateSequence { take(REF) }.toList()
        desc = desc.replace(SPACES, " ").trim()
        val position = POSITION.find(desc)?.value
        val base = position?.let { desc.dropLast(it.length).trim() } ?: desc

        val readings = linkedMapOf<String, MutableList<Double>>()
        val remaining = mutableMapOf<String, String>()
        for (m in VALUE.findAll(tail)) {
            val u = clockUnit(m.groupValues[3])
            if (m.groupValues[1].isNotEmpty()) remaining[u] = m.groupValues[2]
            else readings.getOrPut(u) { mutableListOf() } += num(m.groupValues[2])
        }
        val dates = DATE.findAll(tail).map { iso(it.value) }.toList()
        val overdue = OVERDUE.containsMatchIn(tail)
        val lastDate = dates.getOrNull(dates.size - 2)
        val clocks = readings.map { (u, v) ->
            val calendar = u in CALENDAR
            Clock(
                unit = u, interval = v[0],
                dueDate = if (calendar) dates.lastOrNull() else null,
                dueValue = if (calendar || v.size < 2) null else v[minOf(2, v.size - 1)],
                lastDoneDate = if (calendar) lastDate else null,
                lastDoneValue = if (!calendar && v.size > 2) v[1] else null,
                overdue = overdue, remaining = remaining[u],
            )
        }.let { list ->
            if (dates.isEmpty() || list.any { it.isCalendar }) list
            else list + Clock("Days", null, dueDate = dates.last(), lastDoneDate = lastDate, overdue = overdue)
        }
        if (clocks.isEmpty()) return null
        return Due(
            unit, base.ifEmpty { null }, position, category, partNumber, serialNumber, refs,
            refs.firstOrNull()?.take(2)?.takeIf { it.length == 2 && it.all(Char::isDigit) }, overdue, clocks,
        )
    }

    private fun clockUnit(word: String): String = when (word.uppercase().take(2)) {
        "YR", "YE" -> "Yrs"
        "MO" -> "Mos"
        "DA" -> "Days"
        "HR", "HO" -> "Hrs"
        "LD", "LA" -> "Ldg"
        "EN" -> "Enc"
        else -> "Cyc"
    }

    private fun num(s: String): Double = s.replace(",", "").toDouble()

    /** "4/15/2025" gives "2025-04-15"; an ISO date stays as it is. */
    private fun iso(date: String): String =
        if ('/' !in date) date else date.split('/').let { (m, d, y) -> LocalDate.of(y.toInt(), m.toInt(), d.toInt()).toString() }
}
