/*
 * Downloads an image URL with a 10 s connect and 30 s read timeout, decodes it with ImageIO, and
 * builds a Compose bitmap from it; it returns null on undecodable data or on any thrown error.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.net.URL

/** Load an image url → ImageBitmap (null on failure). */
internal fun loadThumbBitmap(url: String): ImageBitmap? = try {
    val img = javax.imageio.ImageIO.read(
        java.io.ByteArrayInputStream(
            URL(url).openConnection().apply { connectTimeout = 10000; readTimeout = 30000 }.getInputStream().use { it.readBytes() }
        )
    )
    if (img != null) {
        // The image is re-encoded as PNG so that Skia always gets one format, whatever ImageIO
        // read.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
        org.jetbrains.skia.Image.makeFromEncoded(png).toComposeImageBitmap()
    } else null
} catch (_: Throwable) { null }
