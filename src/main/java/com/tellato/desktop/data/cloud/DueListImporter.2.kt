package com.tellato.desktop.data.cloud

import com.tellato.core.HFDueRules
import com.tellato.desktop.i18n.t
import java.time.LocalDate
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Converts parsed due-list items into editable due-item drafts.
 *
 * Hour and cycle clocks of a component are placed on the airframe clock using
 * the offset between the list header's A/F and component readings. When the
 * header lacks the needed readings, that clock is skipped and recorded in the
 * notes. Items with no interval and no due date are not imported at all; each
 * is returned as a [Rejected] with a reason so the import sheet can show it
 * instead of dropping it.
 */
object DueListImporter {

    sealed class Mapped {
        data class Ok(val draft: Draft) : Mapped()
        data class Rejected(val title: String, val reason: String) : Mapped()
    }

    private fun norm(s: String) = HFDueRules.norm(s)

    /** Map an A/F / ENG / PROP unit to the drafts' component labels. */
    private fun componentOf(unit: String): String = when {
        unit == "A/F" -> "Airframe"
        // "ENG1" becomes "Eng 1".
        unit.startsWith("ENG") -> "Eng " + unit.removePrefix("ENG")
        unit.startsWith("PROP") -> "Prop " + unit.removePrefix("PROP")
        else -> unit
    }

    /**
     * Whole values drop the decimal: 1500.0 gives "1,500" and 1234.5 gives "1,234.5".
     */
    private fun trim1(v: Double): String =
        if (v == floor(v)) "%,d".format(v.toLong()) else "%,.1f".format(v)

    /** Categorize a parsed list item from its task-code classification,
     *  vendor category, description, sequence refs and sequence chapter. */
    fun categorize(item: WorkCardParser.ParsedItem): HFDueRules.Category {
        val d = item.due
        return HFDueRules.categorize(
            HFDueRules.CodeKind.fromName(item.codeKind.name),
            item.ataCode,
            d?.vendorCategory,
            d?.baseDescription ?: item.description,
            d?.refs ?: emptyList(),
            d?.seqChapter,
        )
    }

    fun toDraft(
        item: WorkCardParser.ParsedItem,
        unitTimes: Map<String, WorkCardParser.UnitTime>,
        sourceName: String,
    ): Mapped {
        val d = item.due
        val baseDesc = d?.baseDescription ?: item.description
        val position = d?.position.orEmpty()
        // The position is appended unless the description already ends with it.
        val baseTitle = if (position.isNotEmpty() && !baseDesc.endsWith(position))
            "$baseDesc $position" else baseDesc
        val code = TaskCodeClassifier.Code(item.codeKind, item.ataCode, null)
        // AD and SB items are prefixed with their code label. Titles are capped at 300 characters.
        val title = when (item.codeKind) {
            TaskCodeClassifier.Kind.AD, TaskCodeClassifier.Kind.SB ->
                "${code.label} — $baseTitle"
            else -> baseTitle
        }.take(300)

        // The title is built before this check so a rejected item still shows up in the import
        // sheet.
        if (d == null) return Mapped.Rejected(title, t("no due columns on the list"))

        val unit = d.unit
        val component = componentOf(unit)
        val notes = mutableListOf("Ref: ${code.label}")
        d.vendorCategory?.let { notes.add("Category: $it") }
        if (d.partNumber != null || d.serialNumber != null) {
            notes.add("PN ${d.partNumber ?: "—"} / SN ${d.serialNumber ?: "—"}")
        }

        // Offsets from the component's clock to the airframe clock, from the list header.
        val afTime = unitTimes["A/F"]
        val compTime = unitTimes[unit]
        // Offset is airframe reading minus component reading at the header time. Example: A/F
        // 12,000 hrs and ENG1 4,500 hrs give 7,500. If either reading is missing, the offset is
        // null and that clock is left off.
        val hoursOffset: Double? = if (unit == "A/F") 0.0 else {
            val a = afTime?.hours
            val u = compTime?.hours
            if (a != null && u != null) a - u else null
        }
        val cyclesOffset: Double? = if (unit == "A/F") 0.0 else {
            val a = afTime?.cycles
            val u = compTime?.cycles
            if (a != null && u != null) a - u else null
        }

        var months: Int? = null
        var monthsLastOn: String? = null
        var days: Int? = null
        var daysLastOn: String? = null
        var calendarDue: String? = null
        var hours: Double? = null
        var lastHours: Double? = null
        var cycles: Int? = null
        var lastCycles: Int? = null

        for (c in d.clocks) {
            val line = buildString {
                append(c.unit)
                if (c.interval != null) append(" every ${trim1(c.interval)}")
                c.dueDate?.let { append(", due $it") }
                    ?: c.dueValue?.let { append(", due ${trim1(it)}") }
                when {
                    c.overdue -> append(" (OVD)")
                    c.remaining != null -> append(" (${c.remaining} remaining)")
                }
            }
            // Only clocks that carry an interval or a due point are echoed into the notes.
            if (c.interval != null || c.dueDate != null || c.dueValue != null) {
                notes.add("List: $line")
            }

            if (c.isCalendar) {
                // The first calendar due date seen is kept, whether or not that clock has an
                // interval.
                if (c.dueDate != null && calendarDue == null) calendarDue = c.dueDate
                val iv = c.interval ?: continue
                if (c.unit == "Yrs" || c.unit == "Mos") {
                    if (months == null) {
                        // Years become months, so 1.5 Yrs is 18. Intervals that round to 0, such
                        // as 0.4 Mos, are ignored.
                        val m = if (c.unit == "Yrs") (iv * 12).roundToInt() else iv.roundToInt()
                        if (m > 0) {
                            months = m
                            // The last-done date is the due date minus the interval.
                            // LocalDate.parse expects ISO yyyy-MM-dd and throws on anything else.
                            monthsLastOn = c.dueDate?.let { LocalDate.parse(it).minusMonths(m.toLong()).toString() }
                                ?: c.lastDoneDate
                        }
                    }
                } else if (days == null) {
                    val dd = iv.roundToInt()
                    if (dd > 0) {
                        days = dd
                        daysLastOn = c.dueDate?.let { LocalDate.parse(it).minusDays(dd.toLong()).toString() }
                            ?: c.lastDoneDate
                    }
                }
            } else if (c.unit == "Hrs") {
                val iv = c.interval ?: continue
                // Only the first hours clock with an interval is used; later ones are only noted.
                if (hours != null) continue
                val off = hoursOffset
                if (off == null) {
                    notes.add("Hours clock left off: no $component time in the list header " +
                            "to place it on the airframe clock")
                    continue
                }
                // The last-done reading is the due reading minus the interval, falling back to the
                // list's last-done value. The clock is skipped if neither exists. Example: due at
                // 5,000 with a 500 interval gives 4,500, plus 7,500 is 12,000 on the airframe
                // clock.
                val compNow = c.dueValue?.let { it - iv } ?: c.lastDoneValue ?: continue
                hours = iv
                // Rounded to one decimal, so 12,000.04 becomes 12,000.0.
                lastHours = Math.round((compNow + off) * 10) / 10.0
                if (off != 0.0) notes.add("Converted from $component time " +
                        "(${trim1(compNow)} $component hrs) using the list header")
            } else if (c.unit in setOf("Ldg", "Enc", "Cyc")) {
                val iv = c.interval ?: continue
                if (cycles != null) continue
                val off = cyclesOffset
                if (off == null) {
                    notes.add("Cycles clock left off: no $component cycles in the list header")
                    continue
                }
                val compNow = c.dueValue?.let { it - iv } ?: c.lastDoneValue ?: continue
                // Cycle interval and last reading are rounded to whole counts.
                cycles = iv.roundToInt()
                lastCycles = (compNow + off).roundToInt()
            }
        }

        // Months win over days.
        if (months != null) days = null
        val lastOn = monthsLastOn ?: daysLastOn

        val hasInterval = months != null || days != null || hours != null || cycles != null
        // A fixed due date is used only when no interval survives, as for one-time items.
        val dueOn = if (!hasInterval) calendarDue else null
        if (!hasInterval && dueOn == null) {
            // The reason tells apart items due at a meter reading from items with nothing usable.
            val reason = if (d.clocks.any { it.dueValue != null })
                t("due at an hours/cycles reading but no interval to track it by")
            else t("no interval or due date on the list")
            return Mapped.Rejected(title, reason)
        }

        notes.add("Imported from due list: $sourceName")
        val cat = categorize(item)
        return Mapped.Ok(
            Draft(
                title = title, component = component,
                intervalMonths = months,
                intervalHours = hours,
                intervalCycles = cycles,
                lastAccomplishedDate = lastOn,
                lastAccomplishedHours = lastHours,
                lastAccomplishedCycles = lastCycles,
                calendarDueDate = dueOn,
                notes = notes.joinToString("\n"),
                overdue = d.overdue,
                days,
                kind = cat.kind,
                taskCode = cat.taskCode,
                ataChapter = cat.ataChapter,
                adNumber = cat.adNumber,
                sbNumber = cat.sbNumber,
                vendorCategory = d.vendorCategory,
                sequenceRefs = d.refs,
                partNumber = d.partNumber, serialNumber = d.serialNumber,
                importKey = HFDueRules.importKey(item.ataCode, component, d.position),
                disambiguator = HFDueRules.disambiguatorOf(d.baseDescription),
            )
        )
    }

    /** Result of [refreshFromItems]: the refreshed drafts and the refs in play. */
    data class DueRefreshed(
        val drafts: List<Draft>,
        // "CODE — the sheet's own summary" per line, for the preview
        val refs: List<String>,
    )

    /** Item-first refresh: walk the existing due rows, pull each one's fresh
     *  parsed data from the sheet by [DueItem.sourceRef]. A row the sheet
     *  doesn't carry simply isn't in the drafts. */
    fun refreshFromItems(
        existing: List<DueItem>,
        items: List<WorkCardParser.ParsedItem>,
    ): DueRefreshed {
        // Lookup keys from a row's reference field and the last segment of its
        // source ref, upper-cased and reduced to letters and digits
        fun refs(field: String?, sourceRef: String?): List<String> =
            listOfNotNull(
                field?.takeIf { it.isNotBlank() },
                sourceRef?.substringAfterLast(" :: ")
                    ?.takeIf { it.isNotBlank() && !it.startsWith("row ") },
            ).map { it.uppercase().filter { c -> c.isLetterOrDigit() } }.distinct()

        /**
         * Items are keyed by their first sequence ref, falling back to the tail of the source ref.
         * Items with no due data or no key are dropped. Several items can share one key.
         */
        val byRef = items.mapNotNull { item ->
            val due = item.due ?: return@mapNotNull null
            (refs(due.sequenceRefs.firstOrNull(), item.sourceRef).firstOrNull()
                ?: return@mapNotNull null) to item
        }.groupBy({ it.first }, { it.second })

        val drafts = mutableListOf<Draft>()
        val refLines = mutableListOf<String>()
        for (row in existing) {
            // skip sub-rows, whose source detail spans several lines
            if (row.sourceDetail?.contains("\n") == true) continue
            val wanted = refs(row.sequenceReferences, row.sourceRef).firstOrNull() ?: continue
            val cands = byRef[wanted] ?: continue
            // With no unit times, a non-airframe hours or cycles clock has no offset. Such a clock
            // is left off with a note.
            val mapped = cands.mapNotNull { c ->
                when (val m = toDraft(c, emptyMap(), "")) {
                    is Mapped.Ok -> m.draft
                    is Mapped.Rejected -> null
                }
            }
            // Match order is import key, then a non-empty disambiguator, then title containment.
            // Without the non-empty check, two missing disambiguators would match.
            val item = mapped.firstOrNull { it.importKey == row.importKey }
                ?: mapped.firstOrNull { !it.disambiguator.isNullOrEmpty() &&
                    it.disambiguator == row.disambiguator }
                ?: mapped.firstOrNull {
                    // Containment is tested both ways, so a shorter title on either side still
                    // matches.
                    HFDueRules.norm(it.title).contains(HFDueRules.norm(row.title)) ||
                        HFDueRules.norm(row.title).contains(HFDueRules.norm(it.title))
                } ?: continue
            drafts.add(item)
            val vendor = cands.firstNotNullOfOrNull { it.due?.vendorCategory }
            // The preview line prefers any candidate's vendor category over the title. It is cut
            // to 70 characters, and duplicates are removed at return.
            refLines.add((vendor ?: item.title).take(70))
        }
        return DueRefreshed(drafts, refLines.distinct())
    }
}
