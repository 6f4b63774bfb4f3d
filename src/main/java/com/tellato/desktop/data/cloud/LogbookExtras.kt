package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFNum
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import kotlinx.serialization.json.Json
import java.math.BigDecimal
import java.util.Locale
import java.util.UUID
import kotlin.time.Duration.Companion.hours

/**
 * The logbook's AI draft (the `logbook-draft` edge function) and the documents filed on an entry
 * (rows of `hf_logbook_attachments`, files in the [BUCKET] bucket). Writes return null on success or
 * a message for the user.
 */
object LogbookExtras {
    private val client get() = SupabaseClientProvider.client
    const val BUCKET = "logbook-attachments"

    /** A drafted entry from the source's logged work, or the reason there is none. */
    suspend fun draft(
        planeId: String,
        source: HFLogbookDraftSource,
        section: HFLogSection,
        type: HFLogEntryType,
        localeTag: String?,
    ): Pair<HFLogbookDraft?, String?> = try {
        val request = LogbookDraftRequest.of(planeId, source, section, type, localeTag)
        val draft = Json.decodeFromString<HFLogbookDraft>(client.functions.invoke("logbook-draft", request).bodyAsText())
        if (draft.error != null) null to draft.error else draft to null
    } catch (e: Throwable) {
        null to (hfSafeMessage(e)?.take(240) ?: t("Couldn't draft the entry."))
    }

    /** Uploads the file and files it on the entry; a file whose row can't be written is taken back out. */
    suspend fun attach(
        orgId: String,
        entryId: String,
        bytes: ByteArray,
        name: String,
        contentType: String,
        kind: HFLogAttachmentKind,
        actorId: String?,
        actorName: String?,
    ): String? {
        val path = "$orgId/$entryId/${UUID.randomUUID()}-${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        return try {
            client.storage.from(BUCKET).upload(path, bytes) { this.contentType = ContentType.parse(contentType) }
            val row = LogAttachmentInsert(orgId, entryId, path, name, contentType, bytes.size.toLong(), kind.raw, null, actorId, actorName)
            val saved = runCatching {
                client.postgrest.from("hf_logbook_attachments").insert(row) { select() }.decodeList<IdOnly>()
            }
            if (saved.getOrNull().isNullOrEmpty()) runCatching { client.storage.from(BUCKET).delete(path) }
            if (saved.getOrThrow().isEmpty()) {
                t("The document wasn't filed on the entry. You may not have permission to write to this aircraft's log.")
            } else { hfAnnounce("logbook_changed"); null }
        } catch (e: Throwable) { hfSafeMessage(e)?.take(240) ?: t("The document didn't upload.") }
    }

    /** A link to the document, good for an hour; null when there is none. */
    suspend fun signedURL(att: HFLogAttachment): String? =
        runCatching { client.storage.from(BUCKET).createSignedUrl(att.filePath, 1.hours) }.getOrNull()

    /** Takes the document off the entry: its row, then its file. */
    suspend fun removeAttachment(att: HFLogAttachment): String? = try {
        val gone = client.postgrest.from("hf_logbook_attachments")
            .delete { select(); filter { eq("id", att.id) } }.decodeList<IdOnly>()
        if (gone.isEmpty()) t("That document wasn't removed — it is no longer on file, or you can't remove it.")
        else {
            runCatching { client.storage.from(BUCKET).delete(att.filePath) }
            hfAnnounce("logbook_changed"); null
        }
    } catch (e: Throwable) { hfSafeMessage(e)?.take(240) ?: t("Unknown error") }
}

/**
 * Parse a displayed tach value back to a Double; null when blank, unparseable or negative.
 */
fun hfParseLogHours(s: String): Double? {
    val t = s.trim()
    // Whitespace-only input counts as blank.
    if (t.isEmpty()) return null
    val v = HFNum.parseNum(t)
    // A null result covers blank, unparseable and negative readings alike.
    return if (v != null && v >= 0) v else null
}

/** Format a tach reading: whole values get one decimal, fractional ones drop trailing zeros. */
fun hfFormatLogHours(h: Double): String =
    if (h == Math.rint(h)) String.format(Locale.ROOT, "%.1f", h)
    else BigDecimal.valueOf(h).stripTrailingZeros().toPlainString()
