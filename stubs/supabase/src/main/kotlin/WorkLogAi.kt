// Stand-in for the AI edge functions on work logs: organize-work-log and procedure-guide. No language
// model can be had here, so both are rule-based and grounded on the plane's stored manual sections
// (hf_manual_references): a section matches a work log by the ATA, reference and part-number tokens
// that the app's WorkLogAutoLink draws from its title, details and codes.
package stub.supabase

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.sql.Connection

private class WorkLogRow(val orgId: String, val planeId: String?, val title: String, val tokens: List<String>)

private class Section(val id: String, val code: String, val title: String, val body: String, val page: Int?, val manual: String?, val codes: Set<String>)

private val ataToken = Regex("\\b\\d{2}-\\d{2}(?:-\\d{2})?\\b")
private val refToken = Regex("\\b(?:AF|EN|PR|AV|LG|IN|DOC)-\\d{2}\\b")
private val partToken = Regex("\\b[A-Z][A-Z0-9]{2,}-[A-Z0-9\\-]{3,}\\b")

private fun workLog(db: Connection, body: JsonElement?): WorkLogRow {
    val id = body?.jsonObject?.get("work_log_id")?.jsonPrimitive?.content
    val r = db.rows("select org_id, plane_id, title, details, reference_code, source_ata_code from hf_work_logs where id = ?", id).firstOrNull()
        ?: throw HttpError(404, buildJsonObject { put("error", "That work log is no longer there.") })
    val text = listOf(r[2], r[3], r[4], r[5]).joinToString(" ") { it.orEmpty() }
    val found = listOf(ataToken, refToken, partToken).flatMap { re -> re.findAll(text).map { it.value.uppercase() } }
    val lead = r[5]?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
    return WorkLogRow(r[0]!!, r[1], r[2]!!, (listOfNotNull(lead) + found).distinct())
}

/** The sections of the manuals filed for the plane or attached to it. */
private fun sections(db: Connection, wl: WorkLogRow): List<Section> = db.rows(
    """select r.id, coalesce(r.reference_code, ''), coalesce(r.title, ''), coalesce(r.body_text, ''), r.page_start,
              coalesce(r.source_manual_name, m.title), array_to_string(r.ata_codes || r.part_numbers, ' ')
       from hf_manual_references r join hf_manuals m on m.id = r.manual_id
       where r.org_id = ? and (r.plane_id = ? or m.plane_id = ? or exists (
           select 1 from hf_manual_plane_assignments a where a.manual_id = r.manual_id and a.plane_id = ?))""",
    wl.orgId, wl.planeId, wl.planeId, wl.planeId,
).map { Section(it[0]!!, it[1]!!.uppercase(), it[2]!!, it[3]!!, it[4]?.toInt(), it[5], it[6]!!.uppercase().split(' ').toSet()) }

/** 3 for the section's own code, 2 for a code it falls under or lists, 1 for a mention in its text. */
private fun score(s: Section, tokens: List<String>): Double = tokens.sumOf { t ->
    when {
        s.code == t -> 3.0
        s.code.isNotEmpty() && (s.code.startsWith(t) || t.startsWith(s.code)) || t in s.codes -> 2.0
        t in (s.title + " " + s.body).uppercase() -> 1.0
        else -> 0.0
    }
}

private fun matches(db: Connection, wl: WorkLogRow): List<Pair<Section, Double>> =
    sections(db, wl).map { it to score(it, wl.tokens) }.filter { it.second > 0 }.sortedByDescending { it.second }

/** Adds the plane's sections that match the work log to its checklist; answers {added} with the number that were new. */
fun organizeWorkLog(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val wl = workLog(db, body)
    val id = body?.jsonObject?.get("work_log_id")?.jsonPrimitive?.content
    val added = matches(db, wl).count { (s, score) ->
        db.rows(
            """insert into hf_work_log_checklist (org_id, work_log_id, reference_id, score) values (?, ?, ?, ?)
               on conflict (work_log_id, reference_id) do nothing returning id""", wl.orgId, id, s.id, score,
        ).isNotEmpty()
    }
    return buildJsonObject { put("added", added) }
}

private val numbering = Regex("^(\\d+[.)]|[-•*])\\s*")

/**
 * Steps from the best-matching sections' text (headings and repeats left out), each citing its section,
 * manual and page; CAUTION and WARNING lines become cautions, "Tools:" lines the tools. A plane with no sections answers
 * empty_library, and a work log that matches none answers a gap.
 */
fun procedureGuide(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val wl = workLog(db, body)
    if (sections(db, wl).isEmpty()) return buildJsonObject { put("task_title", wl.title); put("empty_library", true) }
    val best = matches(db, wl).take(3).map { it.first }
    if (best.isEmpty()) return buildJsonObject {
        put("task_title", wl.title)
        putJsonArray("gaps") { add("No section of this plane's manuals matches \"${wl.title}\". Add its ATA or reference code to the work log and try again.") }
    }
    val tools = mutableListOf<String>()
    val cautions = mutableListOf<String>()
    val steps = mutableListOf<JsonElement>()
    for (s in best) {
        val lines = s.body.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .let { if (it.size == 1) it[0].split(Regex("(?<=\\.)\\s+")) else it }
            .map { it.replace(numbering, "") }
            .filter { it.isNotBlank() && !it.equals(s.title, true) && !(s.code.isNotEmpty() && it.startsWith(s.code, true)) }
        for (line in lines) when {
            line.startsWith("CAUTION", true) || line.startsWith("WARNING", true) -> cautions += line
            line.startsWith("TOOLS:", true) -> tools += line.substringAfter(':').split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
            steps.any { it.jsonObject["what"]?.jsonPrimitive?.content == line } -> {}
            else -> steps += buildJsonObject {
                put("n", steps.size + 1); put("what", line); put("citation", s.code.ifEmpty { s.title })
                put("manual_name", s.manual); put("page", s.page); put("reference_id", s.id)
            }
        }
    }
    return buildJsonObject {
        put("task_title", wl.title)
        put("steps", JsonArray(steps.take(20)))
        put("tools", JsonArray(tools.distinct().map(::JsonPrimitive)))
        put("cautions", JsonArray(cautions.distinct().map(::JsonPrimitive)))
        putJsonArray("gaps") { if (steps.isEmpty()) add("The matching sections hold no procedure steps.") }
        putJsonArray("grounded_on") {
            best.forEach { s -> addJsonObject { put("reference_id", s.id); put("reference_code", s.code); put("manual", s.manual); put("page", s.page) } }
        }
    }
}
