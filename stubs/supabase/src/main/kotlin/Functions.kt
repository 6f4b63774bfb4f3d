// Stand-in for Supabase Edge Functions (/functions/v1/<name>): a registry of plain Kotlin handlers
// that do the function's work on the local database (see the files each handler names); unknown names
// answer 404 {"error":"Function not found"} as Supabase does.
package stub.supabase

import kotlinx.serialization.json.JsonElement
import java.sql.Connection

/**
 * An edge-function stand-in: gets the caller's auth user id (null for the anon key), the request's
 * JSON body (null when empty) and a JDBC connection inside the request's transaction (auth.uid() works),
 * and returns the JSON answer (HTTP 200). To answer an error, throw HttpError(status, json).
 */
typealias EdgeFunction = (userId: String?, body: JsonElement?, db: Connection) -> JsonElement

object Functions {
    /** Registered handlers by function name; add one line per function, e.g. `"my-function" to ::myFunction,`. */
    val registry: Map<String, EdgeFunction> = mapOf(
        "quickbooks" to ::quickbooks,
        "carrier-tracking" to ::carrierTracking,
        "squawk-approval" to ::squawkApproval,
        "hours-anomalies" to ::hoursAnomalies,
        "organize-work-log" to ::organizeWorkLog,
        "procedure-guide" to ::procedureGuide,
        "logbook-draft" to ::logbookDraft,
        "manage-employee" to ::manageEmployee,
        "squawk-triage" to ::squawkTriage,
        "troubleshoot" to ::troubleshoot,
    )

    fun handle(req: Req): Res {
        if (req.method == "GET" && req.path == listOf("quickbooks")) return Db.tx(null) { quickbooksConnectPage(req.query["connect"], it) }
        if (req.path == listOf("squawk-approval") && req.query["token"] != null) return squawkApprovalPage(req)
        val fn = registry[req.path.joinToString("/")] ?: return jsonRes(404, """{"error":"Function not found"}""")
        return Db.tx(req.claims) { c -> jsonRes(200, fn(req.userId, req.json(), c)) }
    }
}
