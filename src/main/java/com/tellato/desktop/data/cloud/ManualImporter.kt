package com.tellato.desktop.data.cloud

import com.tellato.core.model.accountId
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ml.GteSmallEmbedder
import com.tellato.desktop.i18n.t
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.client.plugins.onUpload
import io.ktor.http.ContentType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import java.io.File
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID

/**
 * Imports a manual PDF for a plane: the file goes to storage (bucket [BUCKET]), the manual to
 * hf_manuals, and its index (one reference per section, with the parts-list rows of its pages) to
 * hf_manual_references and hf_manual_ipc_rows. A file the org already indexed reuses that index.
 */
object ManualImporter {
    /** A bookmark of the PDF, or an entry of the app's own outline: the viewer shows both alike. */
    typealias OutlineEntry = com.tellato.desktop.ui.parts.OutlineEntry

    data class ManualImportResult(val manualId: String, val count: Int, val partsItemsIndexed: Int, val skipped: Boolean)

    const val BUCKET = "manuals"
    private val db get() = SupabaseClientProvider.client.postgrest
    private val LEADING_CODE = Regex("""^\s*(\d{2}-\d{2}(?:-\d{2})?)(?![\d-])[\s.:–—-]*(.*)$""")

    @Serializable
    private data class Reused(val sections: Int, val parts: Int)

    @Serializable
    private data class IpcRowInsert(
        val org_id: String,
        val manual_id: String,
        val reference_id: String,
        val plane_id: String?,
        val page_number: Int,
        val figure: String?,
        val item: String?,
        val part_number: String,
        val description: String,
        val units_per_assy: String?,
        val effectivity: String?,
        val is_equipment_code: Boolean,
        val surrounding_text: String,
    )

    @Suppress("LongParameterList")
    suspend fun importManual(
        file: File,
        orgId: String,
        planeId: String,
        planeTail: String,
        kind: String,
        revisionLabel: String,
        onProgress: (ImportProgress) -> Unit = {},
    ): ManualImportResult = coroutineScope {
        with(ImportManualBlock) { execute(file, orgId, planeId, planeTail, kind, revisionLabel, onProgress) }
    }

    suspend fun parseManual(file: File, onProgress: (ImportProgress) -> Unit = {}): List<ParsedManualSection> =
        coroutineScope { parseManualSections(file, onProgress) }

    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { it.copyTo(DigestOutputStream(OutputStream.nullOutputStream(), md)) }
        return HexFormat.of().formatHex(md.digest())
    }

    /** The PDF's bookmarks in reading order, pages 1-based. */
    fun readOutline(doc: PDDocument): List<OutlineEntry> {
        val out = mutableListOf<OutlineEntry>()
        fun walk(node: PDOutlineNode, depth: Int) {
            for (item in node.children()) {
                val page = item.findDestinationPage(doc)?.let { doc.pages.indexOf(it) + 1 }?.takeIf { it > 0 }
                out += OutlineEntry(item.title.orEmpty().trim(), page, depth)
                walk(item, depth + 1)
            }
        }
        doc.documentCatalog.documentOutline?.let { walk(it, 0) }
        return out
    }

    /**
     * A section per bookmark, from its page to the page before the next bookmark's; "32-10-00 Main
     * Gear" gives code 32-10-00 and title "Main Gear", a bookmark without a code its page code.
     */
    fun structuredSections(fullText: String, pageTexts: List<String>, outline: List<OutlineEntry>): List<ParsedManualSection> {
        val built = outline.filter { (it.page ?: 0) in 1..pageTexts.size && it.label.isNotBlank() }.sortedBy { it.page }.map { e ->
            val m = LEADING_CODE.find(e.label)
            OutlineSection(e, m?.groupValues?.get(1), m?.groupValues?.get(2)?.trim()?.ifEmpty { null } ?: e.label)
        }
        return built.map { b ->
            val start = b.entry.page!!
            val end = ((built.firstOrNull { it.entry.page!! > start }?.entry?.page ?: (pageTexts.size + 1)) - 1)
            ParsedManualSection(b.code ?: "PG-$start", b.title, pageTexts.subList(start - 1, end).joinToString("\n"), start, end)
        }
    }

    /** A section per page with text, titled by its first line. */
    fun fallbackPageParser(pageTexts: List<String>): List<ParsedManualSection> = pageTexts.mapIndexedNotNull { i, text ->
        val title = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return@mapIndexedNotNull null
        ParsedManualSection("PG-${i + 1}", title.take(120), text.trim(), i + 1, i + 1)
    }

    /** Stores the file under the org, the plane and a new object id; gives (path, bucket). */
    suspend fun uploadToR2(
        file: File,
        orgId: String,
        planeId: String,
        manualId: String,
        filename: String,
        onProgress: (ImportProgress) -> Unit,
    ): Pair<String, String?> {
        val path = "$orgId/$planeId/$manualId/" + filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val listener = UploadProgressListener(onProgress, file.length() / 1024)
        SupabaseClientProvider.client.storage.from(BUCKET).upload(path, file.readBytes()) {
            contentType = ContentType.Application.Pdf
            httpOverride { onUpload(listener) }
        }
        return path to BUCKET
    }

    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    suspend fun insertManualRow(
        manualId: String,
        orgId: String,
        planeUuid: String,
        planeTail: String,
        filename: String,
        storagePath: String,
        storageBucket: String?,
        kind: String,
        revisionLabel: String,
        sha256Hex: String?,
        onProgress: (ImportProgress) -> Unit,
    ) {
        val me = SharedStore.state.value.currentUser
        db.from("hf_manuals").insert(
            ManualRow(
                manualId, orgId, planeUuid, planeTail, filename.substringBeforeLast('.'), filename, "pdf",
                storagePath, storageBucket, kind, revisionLabel.ifBlank { null }, me?.accountId, me?.displayName, sha256Hex,
            )
        )
    }

    /** Copies the index of the org's other manual with the same file hash; null when there is none. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun reuseIndex(manualId: String, onProgress: (ImportProgress) -> Unit): Pair<Int, Int>? =
        db.rpc("hf_reuse_manual_index", buildJsonObject { put("p_manual_id", manualId) })
            .decodeAs<Reused?>()?.let { it.sections to it.parts }

    /** Writes the sections and the parts-list rows found on their pages; gives the parts-list row count. */
    @Suppress("LongParameterList")
    suspend fun indexSections(
        manualId: String,
        orgId: String,
        planeUuid: String,
        planeTail: String,
        filename: String,
        sections: List<ParsedManualSection>,
        kind: String,
        onProgress: (ImportProgress) -> Unit,
    ): Int {
        val chunkIds = sections.chunked(50).map { batch -> batch.map { UUID.randomUUID().toString() } }
        val parts = saveSections(orgId, manualId, planeUuid, planeTail, filename, sections, kind, { done, total ->
            onProgress(ImportProgress("indexing", done, total, t("Indexing sections…")))
        }, chunkIds)
        // AI search fills the vectors in the background; without the model the index stands without them.
        runCatching {
            val futures = GteSmallEmbedder.embedChunks(sections.map { embedText(it.title, it.referenceCode, filename, it.bodyText) }, 50)
            ManualEmbeddingFiller.remember(orgId, manualId, filename)
            ManualEmbeddingFiller.startAfterImport(manualId, filename, chunkIds, futures)
        }.onFailure { System.err.println("AI search not started for $filename: ${it.message}") }
        return parts
    }

    /** The text a section's embedding is made of: its cleaned title, code and body. */
    @Suppress("UNUSED_PARAMETER")
    fun embedText(title: String?, referenceCode: String?, manualName: String?, bodyText: String?): String =
        EmbedTextCleaner.embedText(title, referenceCode, bodyText)

    /**
     * Inserts a reference per section, 50 a batch (ids from [chunkIds], a list per batch), four batches
     * at a time, then the parts-list rows of each section; gives the number of parts-list rows.
     */
    internal suspend fun saveSections(
        orgId: String,
        manualId: String,
        planeId: String?,
        planeTail: String?,
        manualName: String,
        sections: List<ParsedManualSection>,
        kind: String?,
        onSaved: (Int, Int) -> Unit,
        chunkIds: List<List<String>> = sections.chunked(50).map { batch -> batch.map { UUID.randomUUID().toString() } },
    ): Int {
        coroutineScope {
            saveReferencesInChunks(
                sections, Semaphore(4), orgId, manualId, planeId, planeTail, manualName, kind, chunkIds, Any(),
                db.from("hf_manual_references"), onSaved,
            )
        }
        val rows = sections.zip(chunkIds.flatten()).flatMap { (sec, refId) ->
            sec.ipcRows.map {
                IpcRowInsert(
                    orgId, manualId, refId, planeId, it.pageNumber, it.figure, it.item, it.partNumber, it.description,
                    it.unitsPerAssy, it.effectivity, it.isEquipmentCode, it.surroundingText,
                )
            }
        }
        rows.chunked(500).forEach { db.from("hf_manual_ipc_rows").insert(it) }
        return rows.size
    }

    suspend fun linkMaintenanceItemsAfterImport(planeUuid: String) {
        HFCloudSyncService().linkMaintenanceItems(planeUuid)
    }

    /** Deletes the manual row of an import that failed, and with it what was indexed. */
    suspend fun discardFailedManual(orgId: String, manualId: String) {
        ManualEmbeddingFiller.abandon(manualId)
        db.from("hf_manuals").delete { filter { eq("org_id", orgId); eq("id", manualId) } }
    }
}
