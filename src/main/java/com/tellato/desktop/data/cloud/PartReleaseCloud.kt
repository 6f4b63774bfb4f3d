/*
 * Reads and writes part-release records and their paperwork scans through Supabase, returning null
 * on success or a translated, user-facing error string (uploadScan returns a path/error pair
 * instead). Each write calls select() and counts the returned id rows, so a row that row-level
 * security filters out reads as a failure rather than a success, and each successful write
 * announces "part_release_changed". uploadScan yields the storage path a release can carry in
 * filePath. closeout asks the server which issues block closing a work order.
 */
package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

/**
 * Cloud layer for `hf_part_releases` + the `part-releases` scan bucket. Returns `null` on
 * success or a plain-language error string.
 */
object PartReleaseCloud {

    /**
     * A getter rather than a stored value, so every call reads whatever client the provider holds
     * at that moment.
     */
    private val client: SupabaseClient get() = SupabaseClientProvider.client
    const val SCAN_BUCKET = "part-releases"
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes.
     */
    const val SCAN_MAX_BYTES = 25L * 1024 * 1024

    /**
     * Unlike the write methods, this catches nothing, so network or decode errors reach the
     * caller.
     */
    suspend fun fetch(orgId: String): List<HFPartRelease> =
        client.postgrest.from("hf_part_releases")
            .select { filter { eq("org_id", orgId) } }
            .decodeList<PartReleaseRow>().map { it.toModel() }

    /**
     * Property names are snake_case because they serialize directly as the table's column names.
     */
    @Serializable
    private data class ReleaseUpsert(
        val id: String,
        val org_id: String,
        val movement_id: String?,
        val part_request_id: String?,
        val work_order_id: String?,
        val plane_id: String?,
        val part_number: String,
        val description: String?,
        val serial_number: String?,
        val lot_batch: String?,
        val quantity: Double,
        val doc_type: String,
        val doc_number: String?,
        val issuer_name: String?,
        val issuer_cert_number: String?,
        val issued_on: String?,
        val part_condition: String?,
        val shelf_life_expires_on: String?,
        val cure_date: String?,
        val file_path: String?,
        val no_doc_reason: String?,
        val notes: String?,
        val created_by_user_id: String?,
        val created_by_user_name: String?,
    )

    /**
     * Trims and maps empty or whitespace-only text to null, so "  " is stored as null and " A1 "
     * as "A1".
     */
    private fun String?.blank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Validation runs before any network call; the upsert keys on id, so saving an existing id
     * overwrites that row instead of adding one.
     */
    suspend fun save(orgId: String, r: HFPartRelease, actorId: String?, actorName: String?): String? {
        // Part number is only trimmed below, not nulled, which relies on this validation having
        // accepted it.
        releaseValidationError(r)?.let { return it }
        return try {
            val row = ReleaseUpsert(
                id = r.id, org_id = orgId, movement_id = r.movementId,
                part_request_id = r.partRequestId, work_order_id = r.workOrderId, plane_id = r.planeId,
                part_number = r.partNumber.trim(), description = r.description.blank(),
                serial_number = r.serialNumber.blank(), lot_batch = r.lotBatch.blank(),
                quantity = r.quantity, doc_type = r.docType.raw, doc_number = r.docNumber.blank(),
                issuer_name = r.issuerName.blank(), issuer_cert_number = r.issuerCertNumber.blank(),
                issued_on = r.issuedOn.blank(), part_condition = r.condition?.raw,
                shelf_life_expires_on = r.shelfLifeExpiresOn.blank(), cure_date = r.cureDate.blank(),
                file_path = r.filePath.blank(), no_doc_reason = r.noDocReason.blank(),
                notes = r.notes.blank(), created_by_user_id = actorId, created_by_user_name = actorName,
            )
            // select() returns the touched rows, so a write that row-level security silently
            // skips shows up as zero rows instead of reading as saved.
            val touched = client.postgrest.from("hf_part_releases").upsert(listOf(row)) { select() }.decodeList<IdRow>()
            if (touched.isEmpty()) {
                t("That release didn't save. You may not have permission to record parts for this shop.")
            } else { hfAnnounce("part_release_changed"); null }
        } catch (e: Throwable) { hfSafeMessage(e)?.take(240) ?: t("Unknown error") }
    }

    @Serializable
    private data class AcceptPatch(
        val accepted_at: String,
        val accepted_by_user_id: String,
        val accepted_by_name: String,
        val rejected_at: String?,
        val rejected_reason: String?,
    )

    /**
     * Accepting also nulls the rejection fields, so a release never holds both an acceptance and a
     * rejection from these two calls.
     */
    suspend fun accept(r: HFPartRelease, userId: String?, name: String?, nowIso: String): String? {
        if (userId.isNullOrBlank() || name.isNullOrBlank()) return t("Sign in before accepting a part.")
        /**
         * The shelf-life date is shown in the message, or an empty string when none is recorded.
         */
        if (r.isOutOfLife) return t("That part is past its shelf life (%s), so it can't be accepted for installation — reject it, or correct the date if it's wrong.", r.shelfLifeExpiresOn ?: "")
        return try {
            // select() exposes the matched-row count after row-level security.
            val touched = client.postgrest.from("hf_part_releases")
                .update(AcceptPatch(accepted_at = nowIso, accepted_by_user_id = userId, accepted_by_name = name, rejected_at = null, rejected_reason = null)) {
                    // Without the id filter the update would apply to every row the caller can
                    // reach.
                    select(); filter { eq("id", r.id) }
                }.decodeList<IdRow>()
            if (touched.isEmpty()) t("Nothing was accepted — that release is no longer on file. Refresh and check it.")
            else { hfAnnounce("part_release_changed"); null }
        } catch (e: Throwable) { hfSafeMessage(e)?.take(240) ?: t("Unknown error") }
    }

    @Serializable
    private data class RejectPatch(
        val rejected_at: String,
        val rejected_reason: String,
        val accepted_at: String?,
        val accepted_by_user_id: String?,
        val accepted_by_name: String?,
    )

    /**
     * Clears all three acceptance fields, so rejecting an accepted release withdraws its
     * acceptance; unlike accept, no signed-in user is required.
     */
    suspend fun reject(r: HFPartRelease, reason: String, nowIso: String): String? {
        val clean = reason.trim()
        /**
         * A whitespace-only reason trims to empty and is refused.
         */
        if (clean.isEmpty()) return t("Say why it's being rejected.")
        return try {
            val touched = client.postgrest.from("hf_part_releases")
                .update(RejectPatch(rejected_at = nowIso, rejected_reason = clean, accepted_at = null, accepted_by_user_id = null, accepted_by_name = null)) {
                    select(); filter { eq("id", r.id) }
                }.decodeList<IdRow>()
            if (touched.isEmpty()) t("Nothing was rejected — that release is no longer on file. Refresh and check it.")
            else { hfAnnounce("part_release_changed"); null }
        } catch (e: Throwable) { hfSafeMessage(e)?.take(240) ?: t("Unknown error") }
    }

    suspend fun delete(r: HFPartRelease): String? {
        // Checked locally before calling the server; the server may still refuse other deletes,
        // which shows up as zero touched rows.
        if (r.isAccepted) return t("An accepted release is evidence. Supersede it with a new one.")
        return try {
            // .select() so a silent guard no-op reads as an error, not a phantom removal.
            val touched = client.postgrest.from("hf_part_releases")
                .delete { select(); filter { eq("id", r.id) } }.decodeList<IdRow>()
            if (touched.isEmpty()) t("That release wasn't deleted — it may already be accepted, or you can't remove it.")
            else { hfAnnounce("part_release_changed"); null }
        } catch (e: Throwable) { hfSafeMessage(e)?.take(240) ?: t("Unknown error") }
    }

    // ── Scan storage ─────────────────────────────────────────────────────────
    suspend fun uploadScan(orgId: String, data: ByteArray, ext: String, contentType: String, planeId: String?): Pair<String?, String?> {
        // A fresh random UUID gives each upload its own path, so two uploads of the same file
        // never collide.
        val path = ReleaseScan.path(orgId, planeId, UUID.randomUUID().toString(), ext)
        return try {
            // upsert = false makes storage refuse to overwrite an existing object; a malformed
            // content type makes ContentType.parse throw, which the catch turns into an error.
            client.storage[SCAN_BUCKET].upload(path, data) { this.contentType = ContentType.parse(contentType); upsert = false }
            path to null
        } catch (e: Throwable) { null to (hfSafeMessage(e)?.take(240) ?: t("The paperwork didn't upload.")) }
    }

    /**
     * The signed URL lasts 3600 seconds, one hour; any failure returns null with no reason given.
     */
    suspend fun signedScanURL(path: String): String? =
        runCatching { client.storage[SCAN_BUCKET].createSignedUrl(path, 3600.seconds) }.getOrNull()

    // ── Job close-out ────────────────────────────────────────────────────────
    suspend fun closeout(workOrderId: String): List<HFCloseoutIssue> = try {
        // Sends the work order id as the function's target_work_order argument and decodes each
        // returned row as one issue.
        client.postgrest.rpc(
            "hf_job_closeout_check",
            buildJsonObject { put("target_work_order", workOrderId) },
        ).decodeList<HFCloseoutIssue>()
    } catch (e: Throwable) {
        // A check that couldn't run is reported as a blocker issue itself.
        listOf(HFCloseoutIssue("blocker", "check_failed",
            "Couldn't read the close-out checks: ${e.message?.take(120)}"))
    }
}
