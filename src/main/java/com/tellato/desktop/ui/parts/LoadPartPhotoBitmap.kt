package com.tellato.desktop.ui.parts

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.imageio.ImageIO
import kotlin.io.readBytes
import org.jetbrains.skia.Image

/**
 * Any exception from connecting, reading or decoding yields null instead of being thrown.
 */
internal suspend fun loadPartPhotoBitmap(url: String): ImageBitmap? = runCatching {
    val conn = URL(url).openConnection()
    // Connect waits up to 10 s; each read blocks at most 30 s, not the whole download.
    conn.connectTimeout = 10_000
    conn.readTimeout    = 30_000
    val bytes = conn.getInputStream().use { it.readBytes() }

    // ImageIO returns null when no reader understands the data.
    val buffered: BufferedImage = ImageIO.read(ByteArrayInputStream(bytes))
        ?: return@runCatching null

    // Re-encode through ImageIO as PNG before handing the bytes to Skia.
    val pngBytes = ByteArrayOutputStream().also { out ->
        ImageIO.write(buffered, "png", out)
    }.toByteArray()

    Image.makeFromEncoded(pngBytes).toComposeImageBitmap()
}.getOrNull()
