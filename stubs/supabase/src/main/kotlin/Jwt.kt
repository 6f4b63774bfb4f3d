// Stand-in for Supabase: HS256 JSON Web Tokens as Supabase Auth (GoTrue) issues them, signed with
// the secret kept in the stand-in's data folder (access tokens, the anon key, storage signed URLs).
package stub.supabase

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Jwt {
    private const val HEADER = """{"alg":"HS256","typ":"JWT"}"""
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val dec = Base64.getUrlDecoder()

    private fun hmac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(Env.secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    fun sign(claims: JsonObject): String {
        val unsigned = enc.encodeToString(HEADER.toByteArray()) + "." + enc.encodeToString(claims.toString().toByteArray())
        return unsigned + "." + enc.encodeToString(hmac(unsigned))
    }

    /** The token's claims if it is signed with our secret and not expired, else null. */
    fun verify(token: String): JsonObject? = runCatching {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val header = Json.parseToJsonElement(String(dec.decode(parts[0]))).jsonObject
        if (header["alg"]?.jsonPrimitive?.content != "HS256") return null
        if (!MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), dec.decode(parts[2]))) return null
        val claims = Json.parseToJsonElement(String(dec.decode(parts[1]))).jsonObject
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull
        if (exp != null && exp < System.currentTimeMillis() / 1000) return null
        claims
    }.getOrNull()
}
