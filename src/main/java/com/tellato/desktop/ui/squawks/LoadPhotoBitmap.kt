package com.tellato.desktop.ui.squawks

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.net.URL

/** Load an image url → ImageBitmap (null if the data can't be decoded as an image). */
internal fun loadPhotoBitmap(url: String): ImageBitmap? {
    // Nothing is caught here, so network and read errors reach the caller. Null means only that
    // ImageIO could not decode the bytes.
    val bytes = URL(url).openConnection().apply { connectTimeout = 10000; readTimeout = 30000 }.getInputStream().use { it.readBytes() }
    val img = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes))
    return if (img != null) {
        // Re-encode to PNG so Skia always receives one known format.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
        org.jetbrains.skia.Image.makeFromEncoded(png).toComposeImageBitmap()
    } else null
}
