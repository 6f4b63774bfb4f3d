package com.tellato.desktop.data.cloud

import com.tellato.core.HFDueRules
import com.tellato.core.model.accountId
import com.tellato.data.HFMaintenanceLinkSummary
import com.tellato.data.HFWriteRefused
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.time.LocalDate
import java.util.UUID
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Imports a parsed vendor due list ([WorkCardParser.ParsedItem]s) into the plane's What's Due
 * items (hf_maintenance_items).
 *
 * Import is keyed by (task title x component), see [keyOf].
 */
object DueListImporter {

    /** Prefix marking the notes of imported tasks. */
    const val MARKER = "Imported from due list: "

    /** One due-list item resolved and ready for insertion. */
    data class Draft(
        val title: String,
        val component: String,
        val months: Int?,
        val hours: Double?,
        val cycles: Int?,
        val lastOn: String?,
        val lastHours: Double?,
        val lastCycles: Int?,
        val dueOn: String?,
        val importedNotes: String,
        val overdueOnList: Boolean,
        // Classification; kind defaults to "other".
        val days: Int? = null,
        val kind: String = "other",
        val taskCode: String? = null,
        val ataChapter: String? = null,
        val adNumber: String? = null,
        val sbNumber: String? = null,
        val vendorCategory: String? = null,
        val ammRefs: List<String> = emptyList(),
        val partNumber: String? = null,
        val serialNumber: String? = null,
        // Import identity: normalized match key and disambiguator.
        val importKey: String = "",
        val disambiguator: String = "",
    )

    /** Match key for idempotency: "title|component", title whitespace-folded, both trimmed and lower-cased. */
    fun keyOf(title: String, component: String): String =
        title.replace(Regex("\\s+"), " ").trim().lowercase() + "|" + component.trim().lowercase()

    /** A due row as [refreshFromItems] reads it back: its identity and where on the sheet it came from. */
    data class DueItem(
        val title: String,
        val importKey: String?,
        val disambiguator: String?,
        val sourceRef: String?,
        val sourceDetail: String?,
        val sequenceReferences: String?,
    )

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

        notes.add("$MARKER$sourceName")
        val cat = categorize(item)
        return Mapped.Ok(
            Draft(
                title = title, component = component,
                months = months,
                hours = hours,
                cycles = cycles,
                lastOn = lastOn,
                lastHours = lastHours,
                lastCycles = lastCycles,
                dueOn = dueOn,
                importedNotes = notes.joinToString("\n"),
                overdueOnList = d.overdue,
                days = days,
                kind = cat.kind,
                taskCode = cat.taskCode,
                ataChapter = cat.ataChapter,
                adNumber = cat.adNumber,
                sbNumber = cat.sbNumber,
                vendorCategory = d.vendorCategory,
                ammRefs = d.refs,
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
            (refs(due.refs.firstOrNull(), item.sourceRef).firstOrNull()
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


    /** An existing due item row, as loaded for comparison against imported drafts. */
    @Serializable
    data class ExistingRow(
        val id: String,
        val title: String = "",
        val component: String = "",
        val notes: String = "",
        val import_key: String? = null,
        val imported_notes: String? = null,
        val interval_months: Int? = null,
        val interval_days: Int? = null,
        val interval_hours: Double? = null,
        val interval_cycles: Int? = null,
        val last_done_on: String? = null,
        val last_done_hours: Double? = null,
        val last_done_cycles: Int? = null,
        val due_on: String? = null,
        val kind: String? = null,
        val task_code: String? = null,
        val ata_chapter: String? = null,
        val ad_number: String? = null,
        val sb_number: String? = null,
        val vendor_category: String? = null,
        val amm_refs: List<String>? = null,
        val part_number: String? = null,
        val serial_number: String? = null,
    ) {
        /**
         * A row counts as imported if it has an import key or if either notes field carries the
         * marker text. A null imported_notes is treated as empty.
         */
        val fromDueList: Boolean
            get() = import_key != null ||
                (imported_notes ?: "").contains(MARKER) ||
                notes.contains(MARKER)
    }

    // ──────────────────────────────────────────────────────────────
    // Disambiguation
    // ──────────────────────────────────────────────────────────────

    /**
     * Assigns each draft the import key computed by HFDueRules.disambiguate.
     * Drafts for which no key is returned are left out of the result.
     */
    fun disambiguate(drafts: List<Draft>): List<Draft> {
        // All three lists follow the drafts' order, so index i refers to the same draft in each.
        val impKeys = drafts.map { it.importKey }
        val partNums = drafts.map { it.partNumber }
        val ambs = drafts.map { it.disambiguator }
        val keys = HFDueRules.disambiguate(impKeys, partNums, ambs)
        // zip stops at the shorter list, so if fewer keys come back than drafts, the trailing
        // drafts are dropped too. Drafts with a null key are discarded, and the rest keep their
        // input order.
        return drafts.zip(keys)
            .mapNotNull { (d, k) -> k?.let { d.copy(importKey = it) } }
    }


    data class Plan(
        val inserts: List<Draft>,
        val updates: List<Pair<String, JsonObject>>,
        val unchanged: Int,
        val retire: List<String>,
    )

    private fun baseKey(k: String): String = HFDueRules.baseKey(k)

    private fun laterDate(a: String?, b: String?): String? = HFDueRules.neverBackwards(a, b)

    // Lines the importer writes itself into notes (as opposed to user text).
    private fun isGeneratedNoteLine(l: String): Boolean {
        val s = l.trim()
        return s.startsWith("Ref: ") ||
            s.startsWith("List: ") ||
            s.startsWith(MARKER) ||
            s.startsWith("Converted from ") ||
            s.startsWith("Hours clock left off") ||
            s.startsWith("Cycles clock left off")
    }

    fun plan(existingAll: List<ExistingRow>, draftsIn: List<Draft>, sourceName: String): Plan {
        val drafts = disambiguate(draftsIn)
        // Manual rows are never matched, updated or retired.
        val existing = existingAll.filter { it.fromDueList }      // manual never touched
        // claimed.add returns false for a taken row, so each row backs at most one draft across
        // all three passes.
        val claimed = LinkedHashSet<String>()                  // one row -> one draft max
        val matchOf = LinkedHashMap<String, ExistingRow>()

        // 1. exact key
        val byKey = existing.filter { it.import_key != null }.associateBy { it.import_key!! }
        for (d in drafts) {
            val row = byKey[d.importKey]
            if (row != null && claimed.add(row.id)) matchOf[d.importKey] = row
        }

        // 2. same base key: plain base key, disambiguator suffix or part number
        val openRows = existing.filter { it.id !in claimed && it.import_key != null }
            .groupBy { baseKey(it.import_key!!) }
        val openDrafts = drafts.filter { it.importKey !in matchOf }.groupBy { baseKey(it.importKey) }
        for ((bk, ds) in openDrafts) {
            val rs = openRows[bk] ?: continue
            for (d in ds) {
                val want = setOf(
                    bk,
                    "$bk|${d.disambiguator}",
                    d.partNumber?.let { "$bk|pn:${norm(it)}" },
                ).filterNotNull().toSet()
                val row = rs.firstOrNull { it.id !in claimed && it.import_key in want } ?: continue
                claimed.add(row.id); matchOf[d.importKey] = row
            }
            // last resort: pair leftovers 1:1 within the base key
            val ds2 = ds.filter { it.importKey !in matchOf }
            val rs2 = rs.filter { it.id !in claimed }
            // Leftovers are paired only when exactly one draft and one row remain; with more on
            // either side the drafts become inserts instead of risking a wrong pairing.
            if (ds2.size == 1 && rs2.size == 1 && claimed.add(rs2[0].id)) matchOf[ds2[0].importKey] = rs2[0]
        }

        // 3. legacy title/component key on imported rows without an import_key
        val legacy = existing.filter { it.import_key == null && it.id !in claimed }.associateBy { keyOf(it.title, it.component) }
        for (d in drafts) if (d.importKey !in matchOf) {
            val row = legacy[keyOf(d.title, d.component)]
            if (row != null && claimed.add(row.id)) matchOf[d.importKey] = row
        }

        val inserts = mutableListOf<Draft>()
        val updates = mutableListOf<Pair<String, JsonObject>>()
        var unchanged = 0
        for (d in drafts) {
            val row = matchOf[d.importKey]
            if (row == null) { inserts += d; continue }
            val patch = patchFor(row, d)
            // An empty patch means no write; the row only counts as unchanged.
            if (patch.isEmpty()) unchanged++ else updates += row.id to patch
        }

        val srcLine = "$MARKER$sourceName"
        // Only unclaimed rows whose notes hold the exact line for this source are retired, so rows
        // from other lists stay. A null imported_notes counts as empty.
        val retire = existing.filter { row ->
            row.id !in claimed &&
                ((row.imported_notes ?: "") + "\n" + row.notes).lines().any { it.trim() == srcLine }
        }.map { it.id }

        return Plan(inserts, updates, unchanged, retire)
    }


    /**
     * The patch never writes component or the created_by fields, so those keep their inserted
     * values. If nothing differs, the body is an empty object.
     */
    private fun patchFor(row: ExistingRow, d: Draft): JsonObject = buildJsonObject {
        // Each helper writes the column only when the new value differs from the stored one.
        fun str(col: String, old: String?, new: String?) {
            // A null new value becomes JSON null, so a field cleared in the draft clears the
            // stored column.
            if (old != new) put(col, JsonPrimitive(new))
        }
        fun int(col: String, old: Int?, new: Int?) {
            if (old != new) put(col, JsonPrimitive(new))
        }
        fun dbl(col: String, old: Double?, new: Double?) {
            if (old != new) put(col, JsonPrimitive(new))
        }

        str("title", row.title, d.title)
        str("import_key", row.import_key, d.importKey)
        int("interval_months", row.interval_months, d.months)
        int("interval_days", row.interval_days, d.days)
        dbl("interval_hours", row.interval_hours, d.hours)
        int("interval_cycles", row.interval_cycles, d.cycles)
        str("due_on", row.due_on, d.dueOn)
        // The stored date is compared with the later of the two dates. If the stored one is later,
        // nothing is written.
        str("last_done_on", row.last_done_on, laterDate(row.last_done_on, d.lastOn))
        dbl("last_done_hours", row.last_done_hours, HFDueRules.neverBackwards(row.last_done_hours, d.lastHours))
        int("last_done_cycles", row.last_done_cycles, HFDueRules.neverBackwards(row.last_done_cycles, d.lastCycles))
        str("imported_notes", row.imported_notes, d.importedNotes)
        str("kind", row.kind, d.kind)
        str("task_code", row.task_code, d.taskCode)
        str("ata_chapter", row.ata_chapter, d.ataChapter)
        str("ad_number", row.ad_number, d.adNumber)
        str("sb_number", row.sb_number, d.sbNumber)
        str("vendor_category", row.vendor_category, d.vendorCategory)
        // A stored null is treated as an empty list, so an empty draft list against a null column
        // writes nothing.
        if ((row.amm_refs ?: emptyList()) != d.ammRefs) {
            put("amm_refs", JsonArray(d.ammRefs.map { JsonPrimitive(it) }))
        }
        str("part_number", row.part_number, d.partNumber)
        str("serial_number", row.serial_number, d.serialNumber)
        // Notes that carry an import marker get their generated lines stripped.
        if (row.notes.lines().any { it.trim().startsWith(MARKER) }) {
            // This is written whenever a marker line is present, even if the stripped text matches
            // what is stored.
            put("notes", JsonPrimitive(row.notes.lines().filterNot(::isGeneratedNoteLine).joinToString("\n").trim()))
        }
    }

    internal fun insertBody(orgId: String, planeId: String, d: Draft, byId: String?, byName: String?): JsonObject =
        buildJsonObject {
            fun s(k: String, v: String?) = put(k, JsonPrimitive(v))
            fun n(k: String, v: Number?) = put(k, JsonPrimitive(v))

            // Each call makes a new id, so building twice for one draft yields two distinct rows.
            s("id", UUID.randomUUID().toString())
            s("org_id", orgId)
            s("plane_id", planeId)
            s("title", d.title)
            s("component", d.component)
            n("interval_months", d.months)
            n("interval_hours", d.hours)
            n("interval_cycles", d.cycles)
            // Unlike the other fields, a null interval_days is left out rather than sent as JSON
            // null.
            if (d.days != null) n("interval_days", d.days)
            s("last_done_on", d.lastOn)
            n("last_done_hours", d.lastHours)
            n("last_done_cycles", d.lastCycles)
            s("due_on", d.dueOn)
            s("imported_notes", d.importedNotes)
            s("kind", d.kind)
            s("task_code", d.taskCode)
            s("ata_chapter", d.ataChapter)
            s("ad_number", d.adNumber)
            s("sb_number", d.sbNumber)
            s("vendor_category", d.vendorCategory)
            put("amm_refs", JsonArray(d.ammRefs.map { JsonPrimitive(it) }))
            s("part_number", d.partNumber)
            s("serial_number", d.serialNumber)
            s("import_key", d.importKey)
            s("created_by_user_id", byId)
            s("created_by_user_name", byName)
        }


    // ── SAVE ─────────────────────────────────────────────────────────────────

    /**
     * Saves parsed items into the Due List: applies the updates, inserts and
     * retirements worked out by [plan], links the rows to manual pages, emits an
     * org event and reports a summary through [onProgress].
     */
    suspend fun save(
        orgId: String,
        planeId: String,
        sourceName: String,
        parsed: ParsedImport,
        onProgress: (ImportProgress) -> Unit,
    ): Outcome {
        val client = SupabaseClientProvider.client

        val planned = parsed.dueItems.map { toDraft(it, parsed.unitTimes, sourceName) }
        val drafts = planned.filterIsInstance<Mapped.Ok>().map { it.draft }
        // Rejected items never reach plan(); they are only reported in the summary and the
        // Outcome.
        val rejected = planned.filterIsInstance<Mapped.Rejected>()

        // Only active rows for this org and plane are compared, so inactive rows are never updated
        // or retired again.
        val existing = client.from("hf_maintenance_items").select {
            filter {
                eq("org_id", orgId)
                eq("plane_id", planeId)
                eq("is_active", true)
            }
        }.decodeList<ExistingRow>()

        val plan = plan(existing, drafts, sourceName)
        // Retirements are left out of the total, so progress counts only updates and inserts, and
        // the retire loop never ticks.
        val total = plan.inserts.size + plan.updates.size
        val me = SharedStore.state.value.currentUser
        var done = 0

        fun tick() {
            done += 1
            onProgress(ImportProgress("saving", done, total, "Saving due items… $done of $total"))
        }

        // Every write must come back non-empty; an empty result means the row was not written.
        for ((id, patch) in plan.updates) {
            // Progress is reported before each write, so the count includes the row being
            // attempted.
            tick()
            val touched = client.from("hf_maintenance_items").update(patch) {
                select(Columns.list("id"))
                filter { eq("id", id) }
            }.decodeList<IdRow>()
            // A throw stops the remaining writes; this function does not undo rows already written
            // before it.
            if (touched.isEmpty()) throw HFWriteRefused("due item")
        }

        for (d in plan.inserts) {
            tick()
            val body = insertBody(orgId, planeId, d, me?.accountId, me?.displayName)
            val touched = client.from("hf_maintenance_items").insert(body) {
                select(Columns.list("id"))
            }.decodeList<IdRow>()
            if (touched.isEmpty()) throw HFWriteRefused("due item")
        }

        // Deactivate the rows that plan() found are no longer on the list.
        for (id in plan.retire) {
            val touched = client.from("hf_maintenance_items").update(RetireRow(false)) {
                select(Columns.list("id"))
                filter { eq("id", id) }
            }.decodeList<IdRow>()
            if (touched.isEmpty()) throw HFWriteRefused("due item")
        }

        // Link the saved due items to their manual pages; a failure is reported in the summary.
        onProgress(ImportProgress("linking", 0, 1, t("Linking due items to manual pages…")))
        // A linking failure is captured here rather than thrown, so the saved rows stay saved and
        // the error appears in the summary.
        val linked = runCatching { DueItemLinks.link(planeId) }

        // Publish an org event; a failure here is ignored.
        runCatching {
            HFCloudSyncService().emitOrgEvent(
                orgId,
                "desktop-${UUID.randomUUID().toString().take(8)}"
            )
        }

        // Category counts and the overdue count come from the disambiguated drafts, so they cover
        // unchanged items too, not just the rows written.
        val finalDrafts = disambiguate(drafts)
        val byCategory = finalDrafts.groupingBy { it.kind }.eachCount()

        val overdueOnList = finalDrafts.count { it.overdueOnList }
        val addedLine = buildString {
            append(t("What's Due: %1\$s added, %2\$s updated", plan.inserts.size, plan.updates.size))
            if (plan.unchanged > 0) append(" · ${t("%s unchanged", plan.unchanged)}")
            if (plan.retire.isNotEmpty()) append(" · ${t("%s no longer on the list (retired)", plan.retire.size)}")
            if (overdueOnList > 0) append(" · ${t("%s overdue on the list", overdueOnList)}")
            linked.getOrNull()?.let {
                append(" · ${t("%1\$s of %2\$s linked to manual pages", it.linked, it.items)}")
            }
            linked.exceptionOrNull()?.let { e ->
                append(
                    " · ⚠ " + t("Manual links weren't made: %s",
                        SharedStore.humanize(e, t("the server refused"))),
                )
            }
            // Rejected rows were not saved; name the first few of them.
            if (rejected.isNotEmpty()) {
                append(" · ⚠ ")
                append(t("%s not added — the list gives them no interval or due date:", rejected.size))
                append(" ")
                // At most six rejected rows are named; with more, "; …" follows.
                append(rejected.take(6).joinToString("; ") { rejectedLabel(it) })
                if (rejected.size > 6) append("; …")
            }
        }
        onProgress(ImportProgress("done", 1, 1, addedLine))

        // The last field is null when linking failed.
        return Outcome(plan.inserts.size, plan.updates.size, plan.retire.size,
                       rejected, overdueOnList, addedLine,
                       plan.unchanged, byCategory, linked.getOrNull())
    }

    /** Result of an import run. */
    data class Outcome(
        val added: Int,
        val updated: Int,
        val retired: Int,
        /** Rows in the list that were skipped. */
        val rejected: List<Mapped.Rejected>,
        /** Rows that were already due on the list. */
        val overdueOnList: Int,
        val message: String,
        /** Rows whose matched live item needed no change. */
        val unchanged: Int = 0,
        /** Row counts per kind. */
        val byKind: Map<String, Int> = emptyMap(),
        /** Summary of the maintenance link stage, if any. */
        val link: HFMaintenanceLinkSummary? = null,
    )

    /**
     * The snake_case property name is the serialized key, so it must match the column name.
     */
    @Serializable
    private data class RetireRow(val is_active: Boolean)

    /**
     * Only the first 60 characters of the title are kept, then the reason is added.
     */
    private fun rejectedLabel(r: Mapped.Rejected): CharSequence =
        "${r.title.take(60)} (${r.reason})"
}
