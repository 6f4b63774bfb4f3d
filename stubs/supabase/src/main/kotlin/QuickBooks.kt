// Stand-in for the quickbooks Edge Function (/functions/v1/quickbooks): QuickBooks Online can't be
// reached here, so a shop's connected company is its row in hf_qbo_connections. Answers the
// "status" action with that company ({company_name, connected_at}) or null when none is connected.
package stub.supabase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.sql.Connection

fun quickbooks(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    when (val action = body?.jsonObject?.get("action")?.jsonPrimitive?.content) {
        "status" -> {
            val company = db.one(
                """select json_build_object('company_name', q.company_name, 'connected_at', q.connected_at)::text
                   from hf_qbo_connections q join hf_user_profiles p on p.org_id = q.org_id where p.auth_user_id = ?""",
                userId,
            )
            return company?.let { Json.parseToJsonElement(it) } ?: JsonNull
        }
        else -> throw HttpError(jsonRes(400, buildJsonObject { put("error", "Unknown action: $action") }))
    }
}
