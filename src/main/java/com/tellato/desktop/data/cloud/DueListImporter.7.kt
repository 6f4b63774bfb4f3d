package com.tellato.desktop.data.cloud

import com.tellato.core.HFDueRules
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * [patchFor] builds the update body for an existing due-list row; [insertBody] builds the
 * body for a new one.
 */
object DueListImporter {

    /**
     * The patch never writes component or the created_by fields, so those keep their inserted
     * values. If nothing differs, the body is an empty object.
     */
    private fun patchFor(row: ExistingRow, d: Draft): JsonObject = buildJsonObject {
        // Each helper writes the column only when the new value differs from the stored one.
        fun str(col: String, old: String?, s: String?) {
            // A null new value becomes JSON null, so a field cleared in the draft clears the
            // stored column.
            if (old != s) put(col, JsonPrimitive(s))
        }
        fun int(col: String, old: Int?, integer: Int?) {
            if (old != integer) put(col, JsonPrimitive(integer))
        }
        fun dbl(col: String, old: Double?, d: Double?) {
            if (old != d) put(col, JsonPrimitive(d))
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
        if (row.notes.lines().any { it.trim().startsWith("Imported from due list: ") }) {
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
}
