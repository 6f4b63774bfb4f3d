// Stand-in for Supabase: the local server's entry point. It serves the Supabase HTTP API paths
// (/auth/v1, /rest/v1, /storage/v1, /functions/v1) that supabase-kt calls, on 127.0.0.1, backed by
// a local PostgreSQL. Settings come from the environment (STUB_PORT, STUB_PG_PORT, STUB_DATA).
package stub.supabase

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.decodeURLPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.postgresql.util.PSQLException
import java.io.File
import java.security.SecureRandom
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Types
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue

object Env {
    val port = System.getenv("STUB_PORT")?.toIntOrNull() ?: 54321
    val pgPort = System.getenv("STUB_PG_PORT")?.toIntOrNull() ?: 54322
    val pgDb = System.getenv("STUB_PG_DB") ?: "hangar"
    val data = File(System.getenv("STUB_DATA") ?: "stubs/supabase/.data").absoluteFile
    val url = "http://127.0.0.1:$port"

    /** The JWT secret, made once per data folder and kept there. */
    val secret: ByteArray by lazy {
        val f = File(data, "jwt-secret")
        if (!f.exists()) {
            data.mkdirs()
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            f.writeText(bytes.joinToString("") { "%02x".format(it) })
            f.setReadable(false, false); f.setReadable(true, true)
        }
        f.readText().trim().toByteArray()
    }

    /** The anon key: a JWT with role "anon", the same for as long as the data folder's secret lives. */
    val anonKey: String by lazy {
        Jwt.sign(buildJsonObject {
            put("iss", "supabase-stand-in"); put("role", "anon")
            put("iat", 1700000000L); put("exp", 4102444800L)
        })
    }

    /** The service-role key, for tools that work across orgs (EmbedBackfill). */
    val serviceRoleKey: String by lazy {
        Jwt.sign(buildJsonObject {
            put("iss", "supabase-stand-in"); put("role", "service_role")
            put("iat", 1700000000L); put("exp", 4102444800L)
        })
    }
}

/** One HTTP request, decoupled from Ktor so the handlers are plain blocking functions. */
class Req(
    val method: String,
    val path: List<String>,
    val query: Parameters,
    val headers: Headers,
    val body: ByteArray,
    val claims: JsonObject?,
) {
    val userId: String? get() = claims?.get("sub")?.jsonPrimitive?.contentOrNull
    fun json(): JsonElement? = if (body.isEmpty()) null else Json.parseToJsonElement(body.decodeToString())
    val prefer: Set<String> by lazy {
        headers.getAll("Prefer").orEmpty().flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }
}

class Res(val status: Int, val body: ByteArray? = null, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

fun jsonRes(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
    Res(status, body.toString().toByteArray(), headers = headers)

fun jsonRes(status: Int, body: String, headers: Map<String, String> = emptyMap()) =
    Res(status, body.toByteArray(), headers = headers)

/** Thrown by handlers to answer with an error response. */
class HttpError(val res: Res) : Exception() {
    constructor(status: Int, body: JsonElement) : this(jsonRes(status, body))
}

object Db {
    private val idle = ConcurrentLinkedQueue<Connection>()

    private fun open(): Connection =
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:${Env.pgPort}/${Env.pgDb}", "postgres", "")

    /**
     * Runs [block] in one transaction, with the caller's JWT claims visible to SQL as
     * request.jwt.claims / request.jwt.claim.sub / request.jwt.claim.role (see auth.uid() in schema.sql).
     */
    fun <T> tx(claims: JsonObject?, block: (Connection) -> T): T {
        val c = idle.poll() ?: open()
        var reuse = false
        try {
            c.autoCommit = false
            c.prepareStatement(
                "select set_config('request.jwt.claims', ?, true), set_config('request.jwt.claim.sub', ?, true), " +
                    "set_config('request.jwt.claim.role', ?, true)"
            ).use { st ->
                st.setString(1, claims?.toString() ?: "")
                st.setString(2, claims?.get("sub")?.jsonPrimitive?.contentOrNull ?: "")
                st.setString(3, claims?.get("role")?.jsonPrimitive?.contentOrNull ?: "")
                st.executeQuery().close()
            }
            val result = block(c)
            c.commit()
            reuse = true
            return result
        } catch (e: Throwable) {
            reuse = runCatching { c.rollback() }.isSuccess
            throw e
        } finally {
            if (reuse) idle.add(c) else runCatching { c.close() }
        }
    }
}

/** Runs [sql] with [params] bound in order and returns every row as strings (json columns as JSON text). */
fun Connection.rows(sql: String, vararg params: Any?): List<List<String?>> = prepareStatement(sql).use { st ->
    params.forEachIndexed { i, p -> if (p == null) st.setNull(i + 1, Types.VARCHAR) else st.setObject(i + 1, p) }
    if (!st.execute()) return emptyList()
    st.resultSet.use { rs ->
        val n = rs.metaData.columnCount
        buildList { while (rs.next()) add((1..n).map { rs.getString(it) }) }
    }
}

/** The first column of the first row, or null. */
fun Connection.one(sql: String, vararg params: Any?): String? = rows(sql, *params).firstOrNull()?.firstOrNull()

/** The caller's claims from the apikey and Authorization headers, or null when a present token is not ours. */
fun callerClaims(headers: Headers): JsonObject? {
    val apikey = headers["apikey"]
    val bearer = headers["Authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
    if (apikey == null && bearer == null) return null
    val keyClaims = apikey?.let { Jwt.verify(it) ?: return null }
    val bearerClaims = bearer?.let { Jwt.verify(it) ?: return null }
    return bearerClaims ?: keyClaims
}

fun unauthorized(service: String, message: String): Res = when (service) {
    "auth" -> jsonRes(401, buildJsonObject { put("code", 401); put("error_code", "bad_jwt"); put("msg", message) })
    "storage" -> jsonRes(400, buildJsonObject { put("statusCode", 401); put("error", "Unauthorized"); put("message", message) })
    "functions" -> jsonRes(401, buildJsonObject { put("code", 401); put("message", message) })
    else -> jsonRes(401, buildJsonObject {
        put("code", "PGRST301"); put("message", message); put("details", null as String?); put("hint", null as String?)
    })
}

fun handle(method: String, path: List<String>, query: Parameters, headers: Headers, body: ByteArray): Res {
    if (path.size < 2 || path[1] != "v1") return jsonRes(404, buildJsonObject { put("message", "Not found") })
    val service = path[0]
    val rest = path.drop(2)
    // Public and signed storage downloads need no key, as on Supabase, nor a page that a function serves to a
    // browser, nor the owner's answer that the squawk-approval page posts.
    val open = service == "storage" && method in setOf("GET", "HEAD") && rest.size > 1 && rest[0] == "object" &&
        rest[1] in setOf("public", "sign") ||
        service == "functions" && (method == "GET" || rest == listOf("squawk-approval") && query["token"] != null)
    val claims = callerClaims(headers)
    if (claims == null && !open) return unauthorized(service, "Invalid or missing JWT (apikey / Authorization)")
    val req = Req(method, rest, query, headers, body, claims)
    return try {
        when (service) {
            "auth" -> Auth.handle(req)
            "rest" -> Rest.handle(req)
            "storage" -> Storage.handle(req)
            "functions" -> Functions.handle(req)
            else -> jsonRes(404, buildJsonObject { put("message", "Not found") })
        }
    } catch (e: HttpError) {
        e.res
    } catch (e: PSQLException) {
        Rest.sqlError(e)
    } catch (e: kotlinx.serialization.SerializationException) {
        jsonRes(400, buildJsonObject { put("code", "PGRST102"); put("message", "Invalid JSON body: ${e.message}") })
    }
}

private suspend fun serve(call: ApplicationCall) {
    val method = call.request.httpMethod.value
    val path = call.request.path().split("/").filter { it.isNotEmpty() }.map { it.decodeURLPart() }
    val body = if (method == "GET" || method == "HEAD") ByteArray(0) else call.receive<ByteArray>()
    val res = withContext(Dispatchers.IO) {
        try {
            handle(method, path, call.request.queryParameters, call.request.headers, body)
        } catch (e: Exception) {
            e.printStackTrace()
            jsonRes(500, buildJsonObject { put("code", "500"); put("message", e.toString()) })
        }
    }
    res.headers.forEach { (k, v) -> call.response.header(k, v) }
    if (res.body == null || method == "HEAD") call.respond(HttpStatusCode.fromValue(res.status))
    else call.respondBytes(res.body, ContentType.parse(res.type), HttpStatusCode.fromValue(res.status))
}

fun main(args: Array<String>) {
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    val settings = "SUPABASE_URL=${Env.url}\nSUPABASE_ANON_KEY=${Env.anonKey}\nSUPABASE_SERVICE_ROLE_KEY=${Env.serviceRoleKey}"
    if (args.firstOrNull() == "env") {
        println(settings)
        return
    }
    embeddedServer(CIO, port = Env.port, host = "127.0.0.1") {
        routing { route("{...}") { handle { serve(call) } } }
        monitor.subscribe(io.ktor.server.application.ApplicationStarted) { println(settings) }
    }.start(wait = true)
}
