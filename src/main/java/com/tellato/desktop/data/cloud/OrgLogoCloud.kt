package com.tellato.desktop.data.cloud

import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The **organisation logo**: stored in the `org-logos` Storage bucket, with its
 * object key recorded in `organizations.logo_path`.
 *
 * ## Path convention
 * Object keys are `{org_id}/logo.{ext}`, with the org id lowercased.
 */
object OrgLogoCloud {

    /** Storage bucket holding the logos. */
    const val BUCKET = "org-logos"

    /** Largest logo, in bytes, that gets uploaded. */
    const val MAX_BYTES = 1_000_000

    /** Longest edge tried first when shrinking an oversize logo. */
    private const val MAX_EDGE = 1024

    private val client get() = SupabaseClientProvider.client

    /** Maps a file name to the stored logo extension, or null when it isn't a PNG or JPG. */
    fun normalisedExtension(fileName: String): String? =
        when (fileName.substringAfterLast('.', "").trim().lowercase()) {
            "png" -> "png"
            "jpg", "jpeg" -> "jpg"
            else -> null
        }

    /**
     * pathFor("AB12", "jpg") gives "ab12/logo.jpg".
     */
    fun pathFor(orgId: String, ext: String): String =
        "${orgId.lowercase()}/logo.$ext"

    /**
     * Any extension other than "jpg" is treated as PNG.
     */
    fun contentTypeFor(ext: String): String =
        if (ext == "jpg") "image/jpeg" else "image/png"

    /**
     * Decode [bytes] and, when they exceed [MAX_BYTES], shrink the image step by
     * step until the encoded result fits. PNGs keep their alpha channel; JPGs
     * are flattened onto white.
     *
     * Returns `(bytes, error)` — error is a human sentence when the image can't
     * be read or shrunk small enough.
     */
    fun prepare(bytes: ByteArray, ext: String): Pair<ByteArray?, String?> {
        // Decoding comes before the size check, so an unreadable file is rejected even when it is
        // small. ImageIO.read returns null for formats it can't read, and runCatching covers
        // decoders that throw.
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return null to "That doesn't look like a PNG or JPG image."
        // Files within the limit are returned byte-for-byte, without re-encoding.
        if (bytes.size <= MAX_BYTES) return bytes to null

        // Each edge is tried from largest to smallest, and the first encoding that fits wins.
        // scaleDown never upscales, so an image already under 1024px is re-encoded at its own size
        // first.
        for (edge in listOf(MAX_EDGE, 768, 512, 384, 256)) {
            val scaled = scaleDown(image, edge, keepAlpha = ext == "png")
            val out = ByteArrayOutputStream()
            ImageIO.write(scaled, if (ext == "png") "png" else "jpg", out)
            val data = out.toByteArray()
            if (data.size <= MAX_BYTES) return data to null
        }
        return null to "That logo is still over 1 MB after shrinking it — please use a smaller file."
    }

    /** Downscale [src] so neither edge exceeds [maxEdge], never upscaling. */
    internal fun scaleDown(src: BufferedImage, maxEdge: Int, keepAlpha: Boolean): BufferedImage {
        // Example: for 3000x2000 at edge 1024, scale is about 0.341, giving 1024x682.
        val scale = maxOf(src.width, src.height).let { if (it <= maxEdge) 1.0 else maxEdge.toDouble() / it }
        // At least 1 because BufferedImage rejects a zero dimension. For example, 5000x2 at edge
        // 1024 gives a height of 0.4, which becomes 1.
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        val type = if (keepAlpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val out = BufferedImage(w, h, type)
        val g = out.createGraphics()
        try {
            // A TYPE_INT_RGB buffer starts black and has no alpha, so transparent source pixels
            // would come out black. Filling with white first makes them white in the JPG.
            if (!keepAlpha) {
                g.color = Color.WHITE
                g.fillRect(0, 0, w, h)
            }
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(src, 0, 0, w, h, null)
        } finally {
            g.dispose()
        }
        return out
    }

    /** The logo path currently recorded for [orgId], null when none is set. */
    private suspend fun currentPath(orgId: String): String? =
        client.postgrest.from("organizations")
            .select {
                filter { eq("id", orgId) }
                limit(1)
            }
            .decodeList<LogoRow>()
            .firstOrNull()
            ?.logoPath
            ?.takeIf { it.isNotBlank() }

    /**
     * Upload [data] (already prepared as [ext]) and point the org row at it,
     * returning null on success or a message to show.
     *
     * The previously-recorded object is only deleted once the new path has
     * been saved on the org row.
     */
    suspend fun upload(
        orgId: String,
        data: ByteArray,
        ext: String,
    ): String? {
        return try {
            // If the old path can't be read, the upload still goes ahead and only the cleanup step
            // is skipped.
            val previous = runCatching { currentPath(orgId) }.getOrNull()
            val path = pathFor(orgId, ext)

            // upsert so re-uploading the same .../logo.png replaces it in place.
            client.storage.from(BUCKET).upload(path, data) {
                contentType = ContentType.parse(contentTypeFor(ext))
                upsert = true
            }

            // Save the new path before touching the old object; no returned row
            // means the update didn't apply.
            val saved = client.postgrest.from("organizations")
                .update(LogoPatch(logoPath = path)) {
                    // select() makes the update return the changed rows. An empty list means no
                    // row was updated.
                    select()
                    filter { eq("id", orgId) }
                }
                .decodeList<LogoRow>()
            if (saved.isEmpty()) {
                return "The logo uploaded but the shop record didn't change — only an admin can set the logo."
            }

            // Best-effort cleanup of the object we just replaced.
            if (previous != null && previous != path) {
                runCatching { client.storage.from(BUCKET).delete(previous) }
            }
            null
        } catch (t: Throwable) {
            hfSafeMessage(t) ?: "Couldn't upload the logo."
        }
    }

    /**
     * Remove the logo (object + path), returning null on success or a message
     * to show. The path is cleared first; the stored object is then deleted (best effort).
     */
    suspend fun remove(orgId: String): String? {
        return try {
            val previous = runCatching { currentPath(orgId) }.getOrNull()

            val saved = client.postgrest.from("organizations")
                .update(LogoPatch(logoPath = null)) {
                    select()
                    filter { eq("id", orgId) }
                }
                .decodeList<LogoRow>()
            if (saved.isEmpty()) return "The logo wasn't removed — only an admin can change it."

            // A failed delete is ignored: the path is already cleared.
            previous?.let { p ->
                runCatching { client.storage.from(BUCKET).delete(p) }
            }
            null
        } catch (t: Throwable) {
            hfSafeMessage(t) ?: "Couldn't remove the logo."
        }
    }

    @Serializable
    private data class LogoRow(
        val id: String,
        @SerialName("logo_path") val logoPath: String? = null,
    )

    @Serializable
    private data class LogoPatch(
        @SerialName("logo_path") val logoPath: String?,
    )
}
