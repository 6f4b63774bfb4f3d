// Stand-in for the two AI Edge Functions of squawks, answering from the plane's stored manual sections
// (hf_manual_references of its own manuals and those assigned to it) by shared words, not by a model:
// - squawk-triage {description, notes, tail, aircraft_type}: the system and ATA chapter that the
//   squawk's words name (or the best section's chapter), the urgency its grounding words give (AOG,
//   soon, routine), and the plane's best-matching sections as references.
// - troubleshoot {plane_id, squawk_id, symptom}: the plane's sections ranked by words shared with the
//   symptom; a numbered fault-isolation section gives a procedure of its steps, else each matching
//   line of the best sections is a cause with its citation, page and extract; nothing found answers
//   not answerable, with a gap.
package stub.supabase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.sql.Connection

private class PlaneSection(
    val id: String, val code: String, val title: String, val pageStart: Int?, val pageEnd: Int?, val manual: String, val body: String,
) {
    val words by lazy { words("$title $body") }
    val citation get() = "$code $title, $manual p. ${pageStart ?: "?"}".trim()
}

private val stop = setOf("the", "and", "for", "with", "not", "has", "have", "was", "are", "this", "that", "from", "into", "when", "then")

private fun words(text: String): Set<String> =
    Regex("[a-z0-9]+").findAll(text.lowercase()).map { it.value.removeSuffix("s") }.filter { it.length >= 3 && it !in stop }.toSet()

private fun JsonObject?.str(key: String) = (this?.get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

/** The sections of the plane (by id, else by tail) of the caller's org, best match to [text] first; only those sharing a word. */
private fun planeSections(db: Connection, userId: String?, planeId: String?, tail: String?, text: String): List<Pair<PlaneSection, Int>> {
    val asked = words(text)
    return db.rows(
        """select r.id, coalesce(r.reference_code, ''), coalesce(r.title, ''), r.page_start, r.page_end,
                  coalesce(r.source_manual_name, m.title, m.file_name), coalesce(r.body_text, '')
           from hf_aircraft a
           join hf_user_profiles p on p.org_id = a.org_id and p.auth_user_id = ?
           join hf_manuals m on m.org_id = a.org_id and (m.plane_id = a.id or exists (
                select 1 from hf_manual_plane_assignments x where x.manual_id = m.id and x.plane_id = a.id))
           join hf_manual_references r on r.manual_id = m.id
           where a.id = ? or upper(a.tail_number) = upper(?)""",
        userId, planeId, tail,
    ).map { PlaneSection(it[0]!!, it[1]!!, it[2]!!, it[3]?.toInt(), it[4]?.toInt(), it[5]!!, it[6]!!) }
        .map { it to (it.words intersect asked).size }.filter { it.second > 0 }
        // Coded sections before page sections of the same score.
        .sortedWith(compareByDescending<Pair<PlaneSection, Int>> { it.second }.thenBy { it.first.code.startsWith("PG-") })
}

private val systems = listOf(
    Triple(setOf("brake", "tire", "tyre", "wheel", "gear", "strut", "shimmy", "steering"), "Landing gear", "32"),
    Triple(setOf("light", "lamp", "bulb", "beacon", "strobe"), "Lights", "33"),
    Triple(setOf("fuel", "tank", "gauge"), "Fuel", "28"),
    Triple(setOf("battery", "alternator", "generator", "breaker", "voltage", "electrical"), "Electrical power", "24"),
    Triple(setOf("radio", "comm", "intercom", "headset", "transponder"), "Communications", "23"),
    Triple(setOf("nav", "gps", "vor", "ils", "compass"), "Navigation", "34"),
    Triple(setOf("aileron", "elevator", "rudder", "flap", "trim", "yoke", "cable"), "Flight controls", "27"),
    Triple(setOf("hydraulic", "pump", "reservoir"), "Hydraulic power", "29"),
    Triple(setOf("door", "seat", "cabin", "carpet", "upholstery", "belt"), "Equipment and furnishings", "25"),
    Triple(setOf("windshield", "window"), "Windows", "56"),
    Triple(setOf("pitot", "static", "altimeter", "airspeed", "instrument"), "Instruments", "34"),
    Triple(setOf("heater", "vent", "cooling", "air"), "Air conditioning", "21"),
    Triple(setOf("prop", "propeller", "spinner", "governor"), "Propeller", "61"),
    Triple(setOf("magneto", "spark", "plug", "ignition"), "Ignition", "74"),
    Triple(setOf("exhaust", "muffler"), "Exhaust", "78"),
    Triple(setOf("oil", "engine", "cylinder", "compression", "rpm"), "Powerplant", "71"),
)

private val aogWords = setOf("aog", "grounded", "nogo", "unairworthy", "inop", "inoperative", "fire", "smoke", "fail", "failed", "failure")
private val soonWords = setOf("soft", "leak", "leaking", "worn", "crack", "cracked", "intermittent", "erratic", "vibration", "noise", "chafed")

fun squawkTriage(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val b = body?.jsonObject
    val text = listOfNotNull(b.str("description"), b.str("notes")).joinToString(". ")
    val said = words(text.replace("no-go", "nogo", ignoreCase = true))
    val hits = planeSections(db, userId, null, b.str("tail"), text).distinctBy { it.first.manual to it.first.pageStart }.take(3)
    val system = systems.firstOrNull { (keys) -> keys.any { it in said } }
    val chapter = system?.third ?: hits.firstOrNull()?.first?.code?.let { Regex("^(\\d{2})-").find(it)?.groupValues?.get(1) }
    return buildJsonObject {
        put("system", system?.second)
        put("ata_chapter", chapter)
        put("urgency", when { said.any { it in aogWords } -> "aog"; said.any { it in soonWords } -> "soon"; else -> "routine" })
        putJsonArray("references") {
            hits.forEach { (s) ->
                addJsonObject {
                    put("id", s.id); put("reference_code", s.code); put("title", s.title)
                    put("page_start", s.pageStart); put("page_end", s.pageEnd); put("source_manual_name", s.manual)
                }
            }
        }
    }
}

private val caution = Regex("(?i)^(caution|warning)\\b.*")
private val numbered = Regex("^\\s*(\\d{1,2})[.)]\\s+(.{3,})$")

fun troubleshoot(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val b = body?.jsonObject
    val symptom = b.str("symptom").orEmpty()
    val asked = words(symptom)
    val ranked = planeSections(db, userId, b.str("plane_id"), null, symptom)
    val pages = ranked.map { it.first }.filter { it.code.startsWith("PG-") }
    /** The page a line stands on: the page section holding it, else its section's first page. */
    fun pageOf(s: PlaneSection, line: String) = pages.firstOrNull { it.manual == s.manual && line in it.body }?.pageStart ?: s.pageStart
    val best = ranked.take(3).map { it.first }
    return buildJsonObject {
        put("symptom", symptom)
        put("version", 1)
        if (best.isEmpty()) {
            put("answerable", false)
            putJsonArray("gaps") { add("This plane's manuals say nothing about \"$symptom\". Import its maintenance manual and try again.") }
            return@buildJsonObject
        }
        put("answerable", true)
        put("symptom_as_manual_states_it", best.first().title)
        putJsonArray("grounded_on") {
            best.forEach { s -> addJsonObject { put("reference_id", s.id); put("reference_code", s.code); put("manual", s.manual); put("page", s.pageStart) } }
        }
        val lines = best.flatMap { s -> s.body.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { s to it } }
        putJsonArray("cautions") { lines.filter { caution.matches(it.second) }.distinctBy { it.second }.forEach { add(it.second) } }
        val isolation = best.firstOrNull { s ->
            Regex("(?i)fault isolation|troubleshoot").containsMatchIn(s.title + "\n" + s.body) && s.body.lines().count { numbered.matches(it) } >= 2
        }
        if (isolation != null) {
            put("mode", "procedure")
            val steps = isolation.body.lines().mapNotNull { numbered.matchEntire(it)?.groupValues }
            putJsonObject("procedure") {
                put("start", "s${steps.first()[1]}")
                putJsonArray("steps") {
                    steps.forEachIndexed { i, (line, n, text) ->
                        addJsonObject {
                            put("id", "s$n"); put("n", n.toInt()); put("text", text.trim())
                            put("kind", if (text.trim().endsWith("?")) "question" else "action")
                            put("next", steps.getOrNull(i + 1)?.let { "s${it[1]}" })
                            put("citation", isolation.citation); put("manual_name", isolation.manual)
                            put("page", pageOf(isolation, line.trim())); put("reference_id", isolation.id)
                        }
                    }
                }
            }
            return@buildJsonObject
        }
        val causes = lines.filter { (s, l) -> l != s.title && l.split(' ').size >= 3 && !caution.matches(l) && (words(l) intersect asked).isNotEmpty() }
            .distinctBy { it.second }.take(5)
        putJsonArray("causes") {
            causes.forEachIndexed { i, (s, line) ->
                val sentences = line.split(Regex("(?<=[.;])\\s+"), limit = 2)
                addJsonObject {
                    put("n", i + 1); put("cause", sentences[0].trimEnd('.', ';')); put("check", sentences.getOrNull(1))
                    put("citation", s.citation); put("manual_name", s.manual); put("page", pageOf(s, line)); put("reference_id", s.id)
                    put("extract", line.take(300)); put("extract_truncated", line.length > 300); put("outcome", "untested")
                }
            }
        }
        if (causes.isEmpty()) put("answerable", false)
        putJsonArray("gaps") { if (causes.isEmpty()) add("The matching sections name no cause of \"$symptom\".") }
    }
}
