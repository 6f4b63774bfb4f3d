// Stand-in for the squawk-approval Edge Function (/functions/v1/squawk-approval), the side that the
// shop's app calls: a POST of {plane_id, squawk_ids, notes, expires_days, remember_email} stores a new
// token for those squawks of the plane, valid for expires_days, in hf_squawk_approvals and answers the
// owner's link {url}: this function's address with ?token=. The caller must belong to the plane's org
// and the squawks to the plane.
package stub.supabase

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
