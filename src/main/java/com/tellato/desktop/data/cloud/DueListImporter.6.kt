package com.tellato.desktop.data.cloud

import com.tellato.core.HFDueRules
import kotlinx.serialization.json.JsonObject

object DueListImporter {

    data class Plan(
        val inserts: List<Draft>,
        val updates: List<Pair<String, JsonObject>>,
        val unchanged: Int,
        val retire: List<String>,
    )

    private fun baseKey(k: String): String = HFDueRules.baseKey(k)

    private fun laterDate(a: String, b: String): String = HFDueRules.neverBackwards(a, b)

    // Lines the importer writes itself into notes (as opposed to user text).
    private fun isGeneratedNoteLine(l: String): Boolean {
        val s = l.trim()
        return s.startsWith("Ref: ") ||
            s.startsWith("List: ") ||
            s.startsWith("Imported from due list: ") ||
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

        val srcLine = "Imported from due list: $sourceName"
        // Only unclaimed rows whose notes hold the exact line for this source are retired, so rows
        // from other lists stay. A null imported_notes counts as empty.
        val retire = existing.filter { row ->
            row.id !in claimed &&
                ((row.imported_notes ?: "") + "\n" + row.notes).lines().any { it.trim() == srcLine }
        }.map { it.id }

        return Plan(inserts, updates, unchanged, retire)
    }
}
