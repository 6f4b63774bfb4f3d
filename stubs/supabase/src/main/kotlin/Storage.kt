// Stand-in for Supabase Storage (/storage/v1), the calls storage-kt 3.7.0 makes: upload (POST/PUT
// object/<bucket>/<path>, x-upsert), download (object/[authenticated/|public/]<bucket>/<path>),
// delete (DELETE object/<bucket> {"prefixes"}), signed URLs (object/sign/...) and list (object/list/<bucket>).
// Files are kept on disk under <data folder>/storage/<bucket>/<path>; any bucket name is accepted.
package stub.supabase

import io.ktor.http.ContentType
import io.ktor.http.defaultForFilePath
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.time.Instant
import java.util.UUID

object Storage {
    private val root get() = File(Env.data, "storage")

    private fun error(status: Int, error: String, message: String) =
        HttpError(400, buildJsonObject { put("statusCode", status); put("error", error); put("message", message) })

    /** The file for bucket + path segments, refusing anything that would leave the bucket's folder. */
    private fun file(bucket: String, path: List<String>): File {
        if ((path + bucket).any { it.isEmpty() || it == "." || it == ".." || '/' in it || '\\' in it })
            throw error(400, "InvalidKey", "Invalid key: ${path.joinToString("/")}")
        return File(File(root, bucket), path.joinToString("/"))
    }

    fun handle(req: Req): Res {
        val p = req.path
        if (p.size < 2 || p[0] != "object") throw error(404, "not_found", "The stand-in does not serve /storage/v1/${p.joinToString("/")}")
        val m = req.method
        // No caller's key or bucket policy is checked on any route here, and the public/ route
        // serves objects of any bucket; Supabase Storage applies the row-level policies on
        // storage.objects and serves public/ only for buckets marked public.
        return when {
            p[1] == "sign" && m == "POST" && p.size == 3 -> signMany(req, p[2])
            p[1] == "sign" && m == "POST" -> jsonRes(200, buildJsonObject { put("signedURL", signedUrl(req.json(), p[2], p.drop(3))) })
            p[1] == "sign" && p.size > 3 -> {
                val claims = req.query["token"]?.let { Jwt.verify(it) }
                    ?: throw error(400, "InvalidJWT", "The signed URL's token is invalid or expired")
                if (claims["url"]?.jsonPrimitive?.contentOrNull != p.drop(2).joinToString("/"))
                    throw error(400, "InvalidSignature", "The signed URL's token is for another object")
                download(p[2], p.drop(3))
            }
            p[1] == "list" && m == "POST" && p.size == 3 -> list(req, p[2])
            (p[1] == "authenticated" || p[1] == "public") && p.size > 3 -> download(p[2], p.drop(3))
            (m == "GET" || m == "HEAD") && p.size > 2 -> download(p[1], p.drop(2))
            (m == "POST" || m == "PUT") && p.size > 2 -> upload(req, p[1], p.drop(2))
            m == "DELETE" && p.size == 2 -> delete(req, p[1])
            else -> throw error(404, "not_found", "The stand-in does not serve $m /storage/v1/${p.joinToString("/")}")
        }
    }

    private fun upload(req: Req, bucket: String, path: List<String>): Res {
        val f = file(bucket, path)
        if (f.exists() && req.headers["x-upsert"] != "true") throw error(409, "Duplicate", "The resource already exists")
        f.parentFile.mkdirs()
        f.writeBytes(req.body)
        val key = (listOf(bucket) + path).joinToString("/")
        return jsonRes(200, buildJsonObject { put("Key", key); put("Id", UUID.randomUUID().toString()) })
    }

    private fun download(bucket: String, path: List<String>): Res {
        val f = file(bucket, path)
        if (!f.isFile) throw error(404, "not_found", "Object not found")
        // The content type is guessed from the file name's extension, since upload keeps no
        // Content-Type; Supabase Storage answers with the type stored when the object was
        // uploaded.
        return Res(200, f.readBytes(), ContentType.defaultForFilePath(f.name).toString())
    }

    private fun signedUrl(body: JsonElement?, bucket: String, path: List<String>): String {
        if (!file(bucket, path).isFile) throw error(404, "not_found", "Object not found")
        val expiresIn = (body as? JsonObject)?.get("expiresIn")?.jsonPrimitive?.longOrNull ?: 3600L
        val now = System.currentTimeMillis() / 1000
        val key = (listOf(bucket) + path).joinToString("/")
        val token = Jwt.sign(buildJsonObject { put("url", key); put("iat", now); put("exp", now + expiresIn) })
        return "/object/sign/" + (listOf(bucket) + path).joinToString("/") { it.encodeURLPathPart() } + "?token=$token"
    }

    private fun signMany(req: Req, bucket: String): Res {
        val body = req.json()
        val paths = (body as? JsonObject)?.get("paths") as? JsonArray ?: JsonArray(emptyList())
        return jsonRes(200, buildJsonArray {
            for (p in paths) addJsonObject {
                val path = p.jsonPrimitive.content
                put("path", path)
                val url = runCatching { signedUrl(body, bucket, path.split("/")) }
                put("signedURL", url.getOrNull())
                put("error", if (url.isSuccess) null else "Either the object does not exist or you do not have access to it")
            }
        })
    }

    private fun entry(f: File, name: String) = buildJsonObject {
        put("name", name)
        if (f.isDirectory) {
            for (k in listOf("id", "updated_at", "created_at", "last_accessed_at", "metadata")) put(k, null as String?)
        } else {
            val at = Instant.ofEpochMilli(f.lastModified()).toString()
            put("id", UUID.nameUUIDFromBytes(f.path.toByteArray()).toString())
            put("updated_at", at); put("created_at", at); put("last_accessed_at", at)
            putJsonObject("metadata") {
                put("size", f.length()); put("contentLength", f.length()); put("lastModified", at)
                put("mimetype", ContentType.defaultForFilePath(f.name).toString()); put("httpStatusCode", 200)
                put("eTag", "\"${f.length()}-${f.lastModified()}\""); put("cacheControl", "max-age=3600")
            }
        }
    }

    private fun delete(req: Req, bucket: String): Res {
        val prefixes = (req.json() as? JsonObject)?.get("prefixes") as? JsonArray ?: JsonArray(emptyList())
        return jsonRes(200, buildJsonArray {
            for (p in prefixes) {
                val path = p.jsonPrimitive.content
                val f = file(bucket, path.split("/"))
                if (f.isFile) { add(buildJsonObject { put("name", path); put("bucket_id", bucket) }); f.delete() }
            }
        })
    }

    private fun list(req: Req, bucket: String): Res {
        val body = req.json() as? JsonObject ?: JsonObject(emptyMap())
        val prefix = body["prefix"]?.jsonPrimitive?.contentOrNull.orEmpty().trim('/')
        val dir = if (prefix.isEmpty()) File(root, bucket) else file(bucket, prefix.split("/"))
        val search = body["search"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val desc = body["sortBy"]?.jsonObject?.get("order")?.jsonPrimitive?.contentOrNull == "desc"
        // Only sortBy's order is read and entries are always ordered by name; Supabase Storage
        // sorts by the column given in sortBy, such as updated_at or created_at.
        val items = dir.listFiles().orEmpty().filter { it.name.contains(search, ignoreCase = true) }.sortedBy { it.name }
            .let { if (desc) it.reversed() else it }
            .drop(body["offset"]?.jsonPrimitive?.intOrNull ?: 0).take(body["limit"]?.jsonPrimitive?.intOrNull ?: 100)
        return jsonRes(200, JsonArray(items.map { entry(it, it.name) }))
    }
}
