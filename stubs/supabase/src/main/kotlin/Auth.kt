// Stand-in for Supabase Auth (GoTrue), the subset supabase-kt's auth-kt calls: password sign-in and
// refresh (POST token?grant_type=...), GET/PUT user, POST logout. Users live in auth.users (schema.sql);
// a member whose profile is deactivated (manage-employee) is refused at sign-in, as a banned user.
// No sign-up, mail or confirmation.
package stub.supabase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.postgresql.util.PSQLException
import java.security.SecureRandom
import java.sql.Connection
import java.util.Base64
import java.util.UUID

object Auth {
    private const val TTL = 3600L

    /** The user as GoTrue returns it (supabase-kt's UserInfo), built from a row of auth.users aliased u. */
    private const val USER_JSON = """json_build_object('id', u.id, 'aud', 'authenticated', 'role', 'authenticated',
        'email', u.email, 'phone', '', 'email_confirmed_at', u.created_at, 'confirmed_at', u.created_at,
        'last_sign_in_at', u.last_sign_in_at, 'created_at', u.created_at, 'updated_at', u.updated_at,
        'is_anonymous', false, 'app_metadata', json_build_object('provider', 'email', 'providers', json_build_array('email')),
        'user_metadata', u.raw_user_meta_data,
        'identities', json_build_array(json_build_object('identity_id', u.id, 'id', u.id, 'user_id', u.id,
            'provider', 'email', 'identity_data', json_build_object('sub', u.id, 'email', u.email,
            'email_verified', true, 'phone_verified', false),
            'created_at', u.created_at, 'updated_at', u.updated_at, 'last_sign_in_at', u.last_sign_in_at)))::text"""

    fun error(status: Int, code: String, msg: String, extra: JsonObject? = null) = HttpError(status, buildJsonObject {
        put("code", status); put("error_code", code); put("msg", msg)
        extra?.forEach { (k, v) -> put(k, v) }
    })

    fun handle(req: Req): Res = when (req.method to req.path.joinToString("/")) {
        "POST" to "token" -> when (req.query["grant_type"]) {
            "password" -> signIn(req)
            "refresh_token" -> refresh(req)
            else -> throw error(400, "unsupported_grant_type", "Unsupported grant type: ${req.query["grant_type"]}")
        }
        "GET" to "user" -> Db.tx(req.claims) { c -> jsonRes(200, userJson(c, currentUser(req))) }
        "PUT" to "user" -> updateUser(req)
        "POST" to "logout" -> logout(req)
        "GET" to "health" -> jsonRes(200, """{"name":"GoTrue (stand-in)","description":"Supabase Auth stand-in"}""")
        else -> throw error(404, "not_found", "The stand-in does not serve ${req.method} /auth/v1/${req.path.joinToString("/")}")
    }

    private fun field(req: Req, name: String): String? =
        (req.json() as? JsonObject)?.get(name)?.jsonPrimitive?.contentOrNull

    private fun signIn(req: Req): Res = Db.tx(req.claims) { c ->
        val email = field(req, "email") ?: throw error(400, "validation_failed", "An email address is required")
        val password = field(req, "password") ?: throw error(400, "validation_failed", "A password is required")
        val row = c.rows(
            "update auth.users u set last_sign_in_at = now() where lower(u.email) = lower(?) " +
                "and u.encrypted_password = extensions.crypt(?, u.encrypted_password) returning u.id, u.email, $USER_JSON",
            email, password,
        ).firstOrNull() ?: throw error(400, "invalid_credentials", "Invalid login credentials")
        if (c.one("select 1 from hf_user_profiles where auth_user_id = ? and not is_active", row[0]) != null)
            throw error(400, "user_banned", "User is banned")
        jsonRes(200, session(c, row[0]!!, row[1]!!, row[2]!!, UUID.randomUUID().toString()))
    }

    private fun refresh(req: Req): Res = Db.tx(req.claims) { c ->
        val token = field(req, "refresh_token") ?: throw error(400, "validation_failed", "A refresh token is required")
        // A refresh token works only once here and is refused as soon as it is revoked, unlike
        // Supabase Auth, which by default still accepts a just-used refresh token within a short
        // reuse interval.
        val row = c.rows(
            "update auth.refresh_tokens set revoked = true, updated_at = now() where token = ? and not revoked " +
                "returning user_id, session_id", token,
        ).firstOrNull() ?: throw error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        val user = c.rows("select u.id, u.email, $USER_JSON from auth.users u where u.id = ?", row[0]).firstOrNull()
            ?: throw error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        jsonRes(200, session(c, user[0]!!, user[1]!!, user[2]!!, row[1]!!))
    }

    /** A new access token and refresh token for the user: supabase-kt's UserSession. */
    private fun session(c: Connection, userId: String, email: String, userJson: String, sessionId: String): JsonObject {
        val refreshToken = ByteArray(24).also { SecureRandom().nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        c.rows("insert into auth.refresh_tokens (token, user_id, session_id) values (?, ?, ?)", refreshToken, userId, sessionId)
        val user = Json.parseToJsonElement(userJson).jsonObject
        val now = System.currentTimeMillis() / 1000
        val access = Jwt.sign(buildJsonObject {
            put("iss", "${Env.url}/auth/v1"); put("aud", "authenticated"); put("sub", userId)
            put("iat", now); put("exp", now + TTL); put("email", email); put("phone", "")
            put("role", "authenticated"); put("aal", "aal1"); put("session_id", sessionId); put("is_anonymous", false)
            user["app_metadata"]?.let { put("app_metadata", it) }
            user["user_metadata"]?.let { put("user_metadata", it) }
            putJsonArray("amr") { addJsonObject { put("method", "password"); put("timestamp", now) } }
        })
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", TTL)
            put("expires_at", now + TTL); put("refresh_token", refreshToken); put("user", user)
        }
    }

    private fun currentUser(req: Req): String =
        req.userId ?: throw error(403, "bad_jwt", "invalid claim: missing sub claim")

    private fun userJson(c: Connection, id: String) =
        c.one("select $USER_JSON from auth.users u where u.id = ?", id)
            ?.let { Json.parseToJsonElement(it) }
            ?: throw error(403, "user_not_found", "User from sub claim in JWT does not exist")

    private fun updateUser(req: Req): Res = Db.tx(req.claims) { c ->
        val id = currentUser(req)
        val body = req.json() as? JsonObject ?: JsonObject(emptyMap())
        val email = body["email"]?.jsonPrimitive?.contentOrNull
        val password = body["password"]?.jsonPrimitive?.contentOrNull
        if (password != null && password.length < 6) throw error(
            422, "weak_password", "Password should be at least 6 characters.",
            buildJsonObject { put("weak_password", buildJsonObject { putJsonArray("reasons") { add("length") } }) },
        )
        try {
            c.rows(
                "update auth.users set email = coalesce(?, email), " +
                    "encrypted_password = coalesce(extensions.crypt(?, extensions.gen_salt('bf')), encrypted_password), " +
                    "raw_user_meta_data = raw_user_meta_data || coalesce(cast(? as jsonb), '{}'), updated_at = now() where id = ?",
                email, password, body["data"]?.toString(), id,
            )
        } catch (e: PSQLException) {
            if (e.sqlState != "23505") throw e
            throw error(422, "email_exists", "A user with this email address has already been registered")
        }
        jsonRes(200, userJson(c, id))
    }

    private fun logout(req: Req): Res = Db.tx(req.claims) { c ->
        val id = currentUser(req)
        val session = req.claims?.get("session_id")?.jsonPrimitive?.contentOrNull ?: ""
        val (where, params) = when (req.query["scope"] ?: "global") {
            "local" -> "session_id = ?" to arrayOf(session)
            "others" -> "user_id = ? and session_id <> ?" to arrayOf(id, session)
            else -> "user_id = ?" to arrayOf(id)
        }
        c.rows("update auth.refresh_tokens set revoked = true, updated_at = now() where not revoked and $where", *params)
        Res(204)
    }
}
