// Stand-in for the manage-employee Edge Function (/functions/v1/manage-employee), the call that the
// app's EmployeeAccessCloud makes: action "set-active" with {orgId, email, isActive} sets that
// member's is_active flag (a deactivated member can't sign in, see Auth.kt). The caller must be an
// active admin or lead tech of the org and the email a member of it; a refusal answers 400 {"error"}.
package stub.supabase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.sql.Connection

fun manageEmployee(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val b = body?.jsonObject
    if (b?.get("action")?.jsonPrimitive?.content != "set-active") refuse("Unknown action: ${b?.get("action")}")
    val org = b["orgId"]?.jsonPrimitive?.content
    db.one("select 1 from hf_user_profiles where auth_user_id = ? and org_id = ? and is_active and role in ('admin', 'lead_tech')", userId, org)
        ?: refuse("Only an admin or a lead tech can change who has access.")
    db.one(
        "update hf_user_profiles set is_active = ?, updated_at = now() where org_id = ? and lower(email) = lower(?) returning id",
        b["isActive"]?.jsonPrimitive?.boolean, org, b["email"]?.jsonPrimitive?.content,
    ) ?: refuse("No member of your shop has that email.")
    return buildJsonObject { put("ok", true) }
}
