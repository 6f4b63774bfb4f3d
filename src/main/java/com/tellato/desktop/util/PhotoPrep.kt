package com.tellato.desktop.util

import com.tellato.desktop.i18n.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Desktop image normalisation — prepares photos for storage.
 *
 *  - Long edge capped at [MAX_LONG_EDGE] px, aspect preserved (downscale only — smaller images
 *    pass through at native size).
 *  - Rotation baked in from EXIF, so the pixels themselves are upright.
 *  - Re-encoded as JPEG at quality [JPEG_QUALITY], whatever the input format.
 *
 * WebP/HEIC/HEIF input decoding is optional: those extensions are only offered by
 * [pickerExtensions] when [ImageIO] has a reader for them.
 */
object PhotoPrep {

    /** Longest edge after prep. */
    const val MAX_LONG_EDGE = 1800

    /** JPEG encode quality. */
    const val JPEG_QUALITY = 0.72f

    /** The picker's lone "Images" group — every format [ImageIO] can *read* here; the final
     *  bytes are a normalised JPEG regardless of input. */
    fun pickerExtensions(): Array<String> {
        val common = listOf("jpg", "jpeg", "png", "bmp", "gif")
        // webp/heic/heif are optional plugin formats — offered when readable.
        val optional = listOf("webp", "heic", "heif").filter { ImageIO.getImageReadersBySuffix(it).hasNext() }
        return (common + optional).toTypedArray()
    }

    /** Human label for the picker filter, usable on its own. */
    fun pickerLabel(): String =
        "Images (${pickerExtensions().filter { it != "jpeg" }.joinToString(", ") { it.uppercase() }})"

    /** Thrown when a file can't be read as an image at all (corrupt data, or a
     *  WebP/HEIC/HEIF file with no optional reader available). */
    class Undecodable(val fileName: String) : IllegalArgumentException(
        t(
            "%s can't be read as an image on this computer. Export it as JPEG or PNG and attach that instead.",
            fileName,
        ),
    )

    /** Read [file] and return normalised JPEG bytes. Throws [Undecodable] if it isn't an image. */
    suspend fun prepare(file: File): ByteArray = withContext(Dispatchers.IO) {
        val bytes = file.readBytes()
        /**
         * The disk read stays on IO and the CPU-bound decode and encode move to Default.
         */
        withContext(Dispatchers.Default) { prepare(bytes, file.name) }
    }

    /** Normalise in-memory image bytes: downscale, bake EXIF orientation, encode JPEG. Pure CPU
     *  work — call off the UI thread. [name] is only used in error messages. */
    fun prepare(bytes: ByteArray, name: String): ByteArray {
        // Decoder exceptions and a null result (no reader for the format) both become Undecodable.
        val decoded = try {
            ImageIO.read(bytes.inputStream())
        } catch (_: Throwable) {
            null
        } ?: throw Undecodable(name)

        // Orientation is read from the original bytes because the decoded raster keeps the stored
        // pixel layout and carries no EXIF.
        val orientation = exifOrientation(bytes)
        val scaled = scaleToFit(decoded, MAX_LONG_EDGE)
        // Rotation runs after scaling, so the per-pixel loop touches at most 1800 on the long
        // edge. A 90° turn swaps width and height but keeps the long edge, so the cap still holds.
        val upright = applyOrientation(scaled, orientation)
        return encodeJpeg(upright, JPEG_QUALITY)
    }

    // ── EXIF orientation ──────────────────────────────────────────────────────
    // Minimal reader: walk the JPEG segment list to APP1/"Exif" and pull tag 0x0112 out of the
    // TIFF block. Returns 1 (no transform) for anything that isn't a well-formed EXIF JPEG.

    fun exifOrientation(bytes: ByteArray): Int {
        if (bytes.size < 4 || u8(bytes, 0) != 0xFF || u8(bytes, 1) != 0xD8) return 1

        var i = 2
        while (i + 4 <= bytes.size) {
            if (u8(bytes, i) != 0xFF) return 1
            val marker = u8(bytes, i + 1)
            when {
                // A run of 0xFF padding: step one byte and read the marker again.
                marker == 0xFF -> { i++; continue } // fill byte — re-sync
                // SOI, TEM and RST0–RST7 are standalone markers with no length field.
                marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7 -> { i += 2; continue }
                marker == 0xDA || marker == 0xD9 -> return 1 // SOS / EOI — past the metadata
            }
            // The big-endian length counts its own two bytes, so the payload ends at i + 2 + len.
            val len = (u8(bytes, i + 2) shl 8) or u8(bytes, i + 3)
            if (len < 2) return 1
            val payload = i + 4
            val payloadEnd = i + 2 + len
            if (payloadEnd > bytes.size) return 1

            // len >= 8 guarantees the 6-byte "Exif\0\0" header lies inside the payload.
            if (marker == 0xE1 && len >= 8 &&
                String(bytes, payload, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000"
            ) {
                return orientationFromTiff(bytes, payload + 6, payloadEnd)
            }
            i = payloadEnd
        }
        return 1
    }

    private fun orientationFromTiff(b: ByteArray, tiff: Int, limit: Int): Int {
        if (tiff + 8 > limit) return 1
        val little = when (String(b, tiff, 2, Charsets.ISO_8859_1)) {
            "II" -> true
            "MM" -> false
            else -> return 1
        }
        if (u16(little, b, tiff + 2) != 0x002A) return 1
        // The IFD offset is relative to the TIFF header. A huge u32 turns negative in toInt() and
        // is caught by ifd0 < tiff.
        val ifd0 = tiff + u32(little, b, tiff + 4).toInt()
        if (ifd0 < tiff || ifd0 + 2 > limit) return 1

        val count = u16(little, b, ifd0)
        for (n in 0 until count) {
            val e = ifd0 + 2 + n * 12
            // Each IFD entry is 12 bytes. Stop rather than read past the APP1 segment.
            if (e + 12 > limit) return 1
            if (u16(little, b, e) == 0x0112 /* Orientation */) {
                // A SHORT value sits left-justified in the 4-byte value field, so the first two
                // bytes hold it in either byte order.
                val v = u16(little, b, e + 8)
                return if (v in 1..8) v else 1
            }
        }
        return 1
    }

    private fun u8(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF
    private fun u16(little: Boolean, b: ByteArray, i: Int): Int =
        if (little) u8(b, i) or (u8(b, i + 1) shl 8) else (u8(b, i) shl 8) or u8(b, i + 1)
    private fun u32(little: Boolean, b: ByteArray, i: Int): Long =
        if (little) (u16(little, b, i).toLong() or (u16(little, b, i + 2).toLong() shl 16))
        else ((u16(little, b, i).toLong() shl 16) or u16(little, b, i + 2).toLong())

    // ── Raster transforms ─────────────────────────────────────────────────────

    /** Downscale so the long edge is at most [maxLongEdge]. Uses successive 2× halvings, then
     *  one draw to land on the exact size if still needed. Never upscales. */
    fun scaleToFit(src: BufferedImage, maxLongEdge: Int): BufferedImage {
        val longEdge = maxOf(src.width, src.height)
        val ratio = if (longEdge > maxLongEdge) maxLongEdge.toDouble() / longEdge else 1.0
        // Clamp to 1 so extreme aspect ratios don't round to zero. For example, 10000x1 scales by
        // 0.18, which would round the height to 0.
        val targetW = maxOf(1, Math.round(src.width * ratio).toInt())
        val targetH = maxOf(1, Math.round(src.height * ratio).toInt())

        var cur = src
        var w = src.width
        var h = src.height
        // Halve only while both halves stay at or above the target. For 8000x6000 the target is
        // 1800x1350: it halves to 4000x3000, then 2000x1500, and one final draw lands on
        // 1800x1350.
        while (w / 2 >= targetW && h / 2 >= targetH) {
            w /= 2
            h /= 2
            cur = drawOpaque(cur, w, h)
        }
        // An image already at size is still redrawn unless it is TYPE_INT_RGB, so alpha in a small
        // PNG is flattened onto white.
        if (cur.width == targetW && cur.height == targetH && cur.type == BufferedImage.TYPE_INT_RGB)
            return cur
        return drawOpaque(cur, targetW, targetH)
    }

    /** Scale onto a white TYPE_INT_RGB canvas — JPEG has no alpha. */
    private fun drawOpaque(src: BufferedImage, w: Int, h: Int): BufferedImage {
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Color.WHITE
            g.fillRect(0, 0, w, h)
            g.drawImage(src, 0, 0, w, h, null)
        } finally {
            g.dispose()
        }
        return out
    }

    /** Rotate/flip [src] so pixels are upright per EXIF [orientation] (1 = none, 2-8 transforms). */
    fun applyOrientation(src: BufferedImage, orientation: Int): BufferedImage {
        if (orientation !in 2..8) return src
        val w = src.width
        val h = src.height
        val swap = orientation >= 5 // transpose/rotate orientations swap dimensions
        val dw = if (swap) h else w
        val dh = if (swap) w else h
        val out = BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB)
        val srcPx = src.getRGB(0, 0, w, h, null, 0, w)
        val dstPx = IntArray(dw * dh)
        for (sy in 0 until h) {
            for (sx in 0 until w) {
                val pixel = srcPx[sy * w + sx]
                val (dx, dy) = when (orientation) {
                    2 -> (w - 1 - sx) to sy            // mirror horizontal
                    3 -> (w - 1 - sx) to (h - 1 - sy)  // rotate 180
                    4 -> sx to (h - 1 - sy)            // mirror vertical
                    5 -> sy to sx                      // mirror horizontal + rotate 270
                    6 -> (h - 1 - sy) to sx            // rotate 90 CW
                    7 -> (h - 1 - sy) to (w - 1 - sx)  // mirror horizontal + rotate 90
                    else -> sy to (w - 1 - sx)         // rotate 270 CW
                }
                // For orientation 6 with w=4, h=3, source (0,0) lands at (2,0): the top-left pixel
                // moves to the top-right, a 90° clockwise turn.
                dstPx[dy * dw + dx] = pixel
            }
        }
        out.setRGB(0, 0, dw, dh, dstPx, 0, dw)
        return out
    }

    // ── Encode ────────────────────────────────────────────────────────────────

    fun encodeJpeg(img: BufferedImage, quality: Float): ByteArray {
        // First registered JPEG writer, explicit compression at the requested quality.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        try {
            ImageIO.createImageOutputStream(out).use { ios ->
                writer.output = ios
                val param = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = quality
                writer.write(null, IIOImage(img, null, null), param)
            }
        } finally {
            writer.dispose()
        }
        return out.toByteArray()
    }
}
