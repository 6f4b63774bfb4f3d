// Stand-in for the logbook-draft Edge Function (/functions/v1/logbook-draft), where an AI model wrote
// a logbook entry from the logged work. Here the draft is put together from the rows: the work order's
// done work logs (else the done work logs the request names) give the body from their titles and
// details, the suggested references from their manual links, and the source ids; the plane gives its
// total time. A sentence that would certify the aircraft is left out and flagged, as that finding is
// the signer's to make. With no finished work it answers {"error": …}.
package stub.supabase

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.sql.Connection

private val certifying = Regex(
    """\b(I\s+(hereby\s+)?certify|approved\s+for\s+return\s+to\s+service|returned\s+to\s+service|(found|determined)\s+(to\s+be\s+)?in\s+airworthy\s+condition)""",
    RegexOption.IGNORE_CASE,
)

fun logbookDraft(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val req = body as? JsonObject ?: JsonObject(emptyMap())
    fun arg(key: String) = req[key]?.jsonPrimitive?.contentOrNull
    val org = db.one("select org_id from hf_user_profiles where auth_user_id = ?", userId)
    val workOrder = arg("work_order_id")
    val cols = "id, title, details, reference_code, manual_page_start, reference_title, manual_source_name"
    val logs = if (workOrder != null) {
        db.rows("select $cols from hf_work_logs w where org_id = ? and work_order_id = ? and status = 'done' order by created_at", org, workOrder)
    } else {
        val ids = (req["work_log_ids"] as? JsonArray ?: JsonArray(emptyList())).toString()
        db.rows(
            "select $cols from hf_work_logs w where org_id = ? and status = 'done' " +
                "and id in (select json_array_elements_text(cast(? as json))) order by created_at", org, ids,
        )
    }
    if (logs.isEmpty()) return buildJsonObject {
        put("error", if (workOrder != null) "This work order has no finished work logs to draft from." else "There is no finished work to draft from.")
    }
    var stripped = false
    val paragraphs = logs.map { row ->
        val title = row[1]!!.trim().let { if (it.isEmpty() || it.last() in ".!?") it else "$it." }
        val kept = row[2].orEmpty().trim().split(Regex("""(?<=[.!?])\s+""")).filter { sentence ->
            val certifies = certifying.containsMatchIn(sentence)
            if (certifies) stripped = true
            sentence.isNotBlank() && !certifies
        }
        (listOf(title) + kept).filter { it.isNotEmpty() }.joinToString(" ")
    }
    val totalTime = db.one("select current_hours from hf_aircraft where id = ? and org_id = ?", arg("plane_id"), org)
    return buildJsonObject {
        put("body", paragraphs.joinToString("\n"))
        putJsonArray("suggested_references") {
            for (row in logs.filter { it[3] != null }.distinctBy { it[3] }) addJsonObject {
                put("reference_code", row[3]); put("title", row[5]); put("manual", row[6]); put("page", row[4]?.toInt())
            }
        }
        put("suggested_total_time", totalTime?.toDouble())
        put("source_work_log_ids", JsonArray(logs.map { JsonPrimitive(it[0]) }))
        put("stripped_certification", stripped)
    }
}
