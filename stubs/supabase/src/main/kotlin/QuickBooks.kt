// Stand-in for the quickbooks Edge Function (/functions/v1/quickbooks): QuickBooks Online can't be
// reached here, so a shop's connected company is its row in hf_qbo_connections, and the company's
// customers and invoices are the stand-in's own tables (hf_qbo_company_customers, _invoices).
// Actions: "status" answers {company_name, connected_at} or null when none is connected; "connect"
// answers {url}: a page of this function (GET ?connect=<signed token>, valid an hour) that connects the
// caller's org to its company, named as the shop, the way QuickBooks' own consent page would;
// "import_customers", "push_invoice" and "send_invoice" (with "invoice_id") work on the caller's
// org's connection and answer a refusal as 400 {"error": message}.
package stub.supabase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.sql.Connection

fun quickbooks(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val invoiceId = body?.jsonObject?.get("invoice_id")?.jsonPrimitive?.content
    when (val action = body?.jsonObject?.get("action")?.jsonPrimitive?.content) {
        "status" -> {
            val company = db.one(
                """select json_build_object('company_name', q.company_name, 'connected_at', q.connected_at)::text
                   from hf_qbo_connections q join hf_user_profiles p on p.org_id = q.org_id where p.auth_user_id = ?""",
                userId,
            )
            return company?.let { Json.parseToJsonElement(it) } ?: JsonNull
        }
        "connect" -> {
            val org = db.one("select org_id from hf_user_profiles where auth_user_id = ?", userId) ?: refuse("You aren't a member of a shop.")
            val token = Jwt.sign(buildJsonObject { put("qbo_connect", org); put("exp", System.currentTimeMillis() / 1000 + 3600) })
            return buildJsonObject { put("url", "${Env.url}/functions/v1/quickbooks?connect=$token") }
        }
        "import_customers" -> {
            val imported = db.one(
                """with c as (insert into hf_customers (org_id, name, qbo_customer_id, email, billing_address)
                       select org_id, display_name, qbo_id, email, billing_address from hf_qbo_company_customers where org_id = ?
                       on conflict (org_id, qbo_customer_id) do update
                       set name = excluded.name, email = excluded.email, billing_address = excluded.billing_address
                       returning 1) select count(*) from c""",
                connectedOrg(userId, db),
            )
            return buildJsonObject { put("imported", imported!!.toInt()) }
        }
        "push_invoice" -> {
            val org = connectedOrg(userId, db)
            val (number, customer, pushed) = invoiceRow(db, org, invoiceId, "v.invoice_number, c.qbo_customer_id, v.qbo_invoice_id")
            if (customer == null) refuse("Pick a customer imported from QuickBooks before pushing.")
            if (pushed != null) {
                db.rows(
                    """update hf_qbo_company_invoices q set customer_qbo_id = ?, total_cents = v.total_cents
                       from hf_invoices v where v.id = ? and q.qbo_id = ?::bigint""",
                    customer, invoiceId, pushed,
                )
                db.rows("update hf_invoices set last_synced_at = now(), last_error = null where id = ?", invoiceId)
                return buildJsonObject { put("qbo_invoice_id", pushed); putJsonArray("warnings") {} }
            }
            val taken = number != null && db.one("select 1 from hf_qbo_company_invoices where org_id = ? and doc_number = ?", org, number) != null
            val docNumber = if (number != null && !taken) number else db.one(
                "select (coalesce(max(doc_number::bigint) filter (where doc_number ~ '^[0-9]{1,15}$'), 1000) + 1)::text from hf_qbo_company_invoices where org_id = ?",
                org,
            )!!
            val qboId = db.one(
                """insert into hf_qbo_company_invoices (org_id, doc_number, customer_qbo_id, total_cents)
                   select ?, ?, ?, total_cents from hf_invoices where id = ? returning qbo_id::text""",
                org, docNumber, customer, invoiceId,
            )
            db.rows(
                """update hf_invoices set qbo_invoice_id = ?, qbo_doc_number = ?, invoice_number = coalesce(invoice_number, ?),
                   pushed_at = now(), last_synced_at = now(), last_error = null where id = ?""",
                qboId, docNumber, docNumber, invoiceId,
            )
            return buildJsonObject {
                put("qbo_invoice_id", qboId); put("doc_number", docNumber)
                putJsonArray("warnings") { if (taken) add(JsonPrimitive("Number $number is taken in QuickBooks, so it went in as $docNumber.")) }
            }
        }
        "send_invoice" -> {
            val org = connectedOrg(userId, db)
            val (pushed, email) = invoiceRow(db, org, invoiceId, "v.qbo_invoice_id, c.email")
            if (pushed == null) refuse("Push it to QuickBooks before sending it.")
            if (email.isNullOrBlank()) refuse("The customer has no email address in QuickBooks.")
            db.rows("update hf_qbo_company_invoices set email_status = 'EmailSent' where qbo_id = ?::bigint", pushed)
            db.rows(
                """update hf_invoices set qbo_email_status = 'EmailSent', last_synced_at = now(),
                   status = case when status = 'draft' then 'sent' else status end where id = ?""",
                invoiceId,
            )
            return buildJsonObject { put("sent_to", email) }
        }
        else -> refuse("Unknown action: $action")
    }
}

fun refuse(message: String): Nothing = throw HttpError(400, buildJsonObject { put("error", message) })

/** The org whose QuickBooks company the caller works in; refused when the org has none connected. */
private fun connectedOrg(userId: String?, db: Connection): String =
    db.one("select q.org_id from hf_qbo_connections q join hf_user_profiles p on p.org_id = q.org_id where p.auth_user_id = ?", userId)
        ?: refuse("QuickBooks isn't connected. Connect it in Settings first.")

/** The [columns] of the org's invoice (v) with its customer (c). */
private fun invoiceRow(db: Connection, org: String, invoiceId: String?, columns: String): List<String?> =
    db.rows("select $columns from hf_invoices v left join hf_customers c on c.id = v.customer_id where v.id = ? and v.org_id = ?", invoiceId, org)
        .firstOrNull() ?: refuse("That invoice wasn't found.")

/** The page that a connect URL opens: it connects the token's org to its company and says so. */
fun quickbooksConnectPage(token: String?, db: Connection): Res {
    val company = token?.let { Jwt.verify(it) }?.get("qbo_connect")?.jsonPrimitive?.content?.let { org ->
        db.one(
            """insert into hf_qbo_connections (org_id, company_name) select id, coalesce(export_name, name) from organizations where id = ?
               on conflict (org_id) do update set company_name = hf_qbo_connections.company_name returning company_name""",
            org,
        )
    }
    val text = if (company == null) "This link is not valid or has expired. Start again from Settings."
    else "QuickBooks company \"$company\" is connected. Go back to Hangar Flow and press Refresh."
    return Res(if (company == null) 400 else 200, "<!doctype html><title>QuickBooks</title><p>$text</p>".toByteArray(), "text/html; charset=utf-8")
}
