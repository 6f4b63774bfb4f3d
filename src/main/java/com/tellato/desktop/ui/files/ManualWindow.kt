package com.tellato.desktop.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.tellato.desktop.data.cloud.ManualImporter
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.theme.TellaToDesktopTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * A manual in its own window, one page at a time (Previous / Next, a page field), with its outline
 * beside it: the app-built one, else the PDF's bookmarks. Each [ManualWindowRequest.jump] goes to
 * the request's page again.
 */
@Composable
fun ManualWindow(request: ManualWindowRequest, onClose: () -> Unit) {
    val doc = remember(request.file) { runCatching { Loader.loadPDF(request.file) } }
    DisposableEffect(doc) { onDispose { doc.getOrNull()?.close() } }
    val pages = doc.getOrNull()?.numberOfPages ?: 0
    var page by remember { mutableStateOf(0) }
    var pageText by remember { mutableStateOf("") }
    fun go(index: Int) {
        page = index.coerceIn(0, (pages - 1).coerceAtLeast(0))
        pageText = (page + 1).toString()
    }
    LaunchedEffect(request.jump) { go(request.initialPage) }
    val outline = remember(doc) {
        request.appBuiltOutline.ifEmpty { doc.getOrNull()?.let { d -> runCatching { ManualImporter.readOutline(d) }.getOrNull() }.orEmpty() }
    }
    val image by produceState<ImageBitmap?>(null, doc, page) {
        val d = doc.getOrNull() ?: return@produceState
        value = withContext(Dispatchers.IO) { synchronized(d) { PDFRenderer(d).renderImageWithDPI(page, 110f).toComposeImageBitmap() } }
    }
    Window(onCloseRequest = onClose, title = request.title, state = rememberWindowState(width = 1100.dp, height = 860.dp)) {
        TellaToDesktopTheme {
            Surface(Modifier.fillMaxSize(), color = HFColors.background) {
                Row(Modifier.fillMaxSize()) {
                    if (outline.isNotEmpty()) LazyColumn(Modifier.width(260.dp).fillMaxHeight().background(HFColors.backgroundRaised).padding(8.dp)) {
                        items(outline) { entry ->
                            Text(
                                entry.label,
                                Modifier.fillMaxWidth().clickable(enabled = entry.page != null) { go(entry.page!! - 1) }
                                    .padding(start = (entry.depth * 14).dp, top = 4.dp, bottom = 4.dp),
                                color = if (entry.page == page + 1) HFColors.statusBlue else HFColors.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton({ go(page - 1) }, enabled = page > 0) { Text(t("Previous")) }
                            OutlinedTextField(
                                pageText,
                                { v -> pageText = v.filter(Char::isDigit).take(6); pageText.toIntOrNull()?.takeIf { it in 1..pages }?.let { page = it - 1 } },
                                Modifier.width(90.dp), singleLine = true, label = { Text(t("Page")) },
                            )
                            Text(t("of %s", pages), color = HFColors.onSurfaceSecondary)
                            OutlinedButton({ go(page + 1) }, enabled = page < pages - 1) { Text(t("Next")) }
                        }
                        doc.exceptionOrNull()?.let { Text(t("Couldn't open that manual."), color = HFColors.statusRed) }
                        image?.let { Image(it, request.title, Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) }
                    }
                }
            }
        }
    }
}
