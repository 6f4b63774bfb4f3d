// Stand-in for the squawk-approval Edge Function (/functions/v1/squawk-approval), the side that the
// shop's app calls: a POST of {plane_id, squawk_ids, notes, expires_days, remember_email} stores a new
// token for those squawks of the plane, valid for expires_days, in hf_squawk_approvals and answers the
// owner's link {url}: this function's address with ?token=. The caller must belong to the plane's org
// and the squawks to the plane.
// The owner's side: the link opens without a key. GET answers an HTML page listing the link's
// squawks, each with its owner decision or Approve / Decline buttons, while the link is valid; a POST
// of the form (squawk_id, decision approved|denied) sets that squawk's owner_decision, announces the
// change to the shop's devices and answers the page again.
package stub.supabase

import io.ktor.http.parseQueryString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.sql.Connection

fun squawkApproval(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val b = body?.jsonObject ?: throw HttpError(jsonRes(400, buildJsonObject { put("error", "Missing body") }))
    val token = db.one(
        """insert into hf_squawk_approvals (token, org_id, plane_id, squawk_ids, notes, remember_email, created_by, expires_at)
           select encode(extensions.gen_random_bytes(24), 'hex'), a.org_id, a.id, s.ids, ?, ?, p.id, now() + make_interval(days => ?)
           from hf_aircraft a
           join hf_user_profiles p on p.org_id = a.org_id and p.auth_user_id = ?
           cross join (select array(select jsonb_array_elements_text(?::jsonb)) ids) s
           where a.id = ? and cardinality(s.ids) > 0
             and s.ids <@ array(select q.id from hf_squawks q where q.plane_id = a.id)
           returning token""",
        b["notes"]?.jsonPrimitive?.content.orEmpty(), b["remember_email"]?.jsonPrimitive?.boolean ?: false,
        b["expires_days"]?.jsonPrimitive?.int ?: 30, userId, b["squawk_ids"].toString(), b["plane_id"]?.jsonPrimitive?.content,
    ) ?: throw HttpError(jsonRes(400, buildJsonObject { put("error", "No such squawks on a plane of your shop") }))
    return buildJsonObject { put("url", "${Env.url}/functions/v1/squawk-approval?token=$token") }
}

private fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun squawkApprovalPage(req: Req): Res = Db.tx(null) { db ->
    val token = req.query["token"]!!
    val link = db.rows(
        """select l.org_id, a.tail_number, to_char(l.expires_at, 'Mon DD, YYYY') from hf_squawk_approvals l
           join hf_aircraft a on a.id = l.plane_id where l.token = ? and l.expires_at > now()""", token,
    ).firstOrNull() ?: return@tx Res(410, "<p>This approval link has expired or is not valid.</p>".toByteArray(), "text/html")
    if (req.method == "POST") {
        val form = parseQueryString(req.body.decodeToString())
        val decision = form["decision"]?.takeIf { it == "approved" || it == "denied" }
            ?: throw HttpError(Res(400, "<p>Choose approve or decline.</p>".toByteArray(), "text/html"))
        val set = db.rows(
            """update hf_squawks set owner_decision = ? where id = ?
               and id = any (select unnest(squawk_ids) from hf_squawk_approvals where token = ?) returning id""",
            decision, form["squawk_id"], token,
        )
        if (set.isNotEmpty()) db.rows("insert into hf_org_events (org_id, device_id, event_type) values (?, 'squawk-approval', 'squawk_updated')", link[0])
    }
    val rows = db.rows(
        """select s.id, s.title, s.notes, s.owner_decision from hf_squawks s
           join hf_squawk_approvals l on s.id = any (l.squawk_ids) where l.token = ? order by s.created_at""", token,
    ).joinToString("") { (id, title, notes, decision) ->
        val answer = when (decision) {
            "approved" -> "<b>Approved</b>"
            "denied" -> "<b>Declined</b>"
            else -> """<form method="post"><input type="hidden" name="squawk_id" value="${esc(id)}">
                <button name="decision" value="approved">Approve</button> <button name="decision" value="denied">Decline</button></form>"""
        }
        "<li><p><b>${esc(title)}</b><br>${esc(notes)}</p>$answer</li>"
    }
    Res(200, """<!doctype html><html><head><meta charset="utf-8"><title>Squawk approval ${esc(link[1])}</title></head>
        <body><h1>Squawks on ${esc(link[1])}</h1><p>Approve or decline each item. This link is valid until ${esc(link[2])}.</p>
        <ol>$rows</ol></body></html>""".toByteArray(), "text/html; charset=utf-8")
}
