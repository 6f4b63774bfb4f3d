package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.Serializable

/** A row id. */
typealias HFID = String

object LogbookCloud {
    private val client get() = SupabaseClientProvider.client

    // MARK: - Reads

    suspend fun fetchEntries(orgId: HFID): List<HFLogbookEntry> {
        // entryDate is compared as text, so newest-first holds only while every date uses one
        // fixed-width format.
        return client.postgrest.from("hf_logbook_entries").select {
            filter { eq("org_id", orgId) }
        }
            .decodeList<LogbookRow>()
            .map { it.toModel() }
            .sortedByDescending { it.entryDate }
    }

    /**
     * Attachments keep whatever order the server returns; nothing here sorts them.
     */
    suspend fun fetchAttachments(orgId: HFID): List<HFLogAttachment> {
        return client.postgrest.from("hf_logbook_attachments").select {
            filter { eq("org_id", orgId) }
        }
            .decodeList<LogAttachmentRow>()
            .map { it.toModel() }
    }

    // MARK: - Writes
    // Each write selects the touched rows back; an empty result means nothing was written.

    @Serializable
    private data class EntryUpsert(
        val id: HFID,
        val org_id: HFID,
        val plane_id: HFID,
        val work_order_id: HFID? = null,
        val log_section: String,
        val entry_type: String,
        val custom_type_label: String? = null,
        val entry_date: String,
        val reported_discrepancy: String? = null,
        val performed_by_name: String? = null,
        val aircraft_total_time: Double? = null,
        val tach_time: Double? = null,
        val hobbs_time: Double? = null,
        val body: String,
        val is_airworthy: Boolean? = null,
        val discrepancies: String? = null,
        val source_work_log_ids: List<HFID>,
        val drafted_by_ai: Boolean,
        val supersedes_entry_id: HFID? = null,
        val created_by_user_id: HFID? = null,
        val created_by_user_name: String? = null,
    )

    /**
     * Create or replace one entry, recording the acting user as its creator.
     *
     * @return null on success, or a human message to surface.
     */
    suspend fun save(orgId: HFID, e: HFLogbookEntry, actorId: HFID?, actorName: String?): String? {
        return try {
            client.postgrest.from("hf_logbook_entries").upsert(
                EntryUpsert(
                    id = e.id, org_id = orgId, plane_id = e.planeId,
                    work_order_id = e.workOrderId, log_section = e.logSection.raw,
                    entry_type = e.entryType.raw, custom_type_label = e.customTypeLabel.blank(),
                    entry_date = e.entryDate, reported_discrepancy = e.reportedDiscrepancy.blank(),
                    performed_by_name = e.performedByName.blank(),
                    aircraft_total_time = e.aircraftTotalTime, tach_time = e.tachTime,
                    hobbs_time = e.hobbsTime, body = e.body, is_airworthy = e.isAirworthy,
                    discrepancies = e.discrepancies.blank(), source_work_log_ids = e.sourceWorkLogIds,
                    drafted_by_ai = e.draftedByAI, supersedes_entry_id = e.supersedesEntryId,
                    created_by_user_id = actorId, created_by_user_name = actorName
                )
            ) { select() }.decodeList<IdOnly>().let {
                // A write that row rules filter out raises no error and returns no rows, so an
                // empty list is the only sign of it.
                if (it.isEmpty()) t("That entry didn't save. You may not have permission to write to this aircraft's log.")
                else { hfAnnounce("logbook_changed"); null }
            }
        } catch (ex: Throwable) { message(ex) }
    }

    @Serializable
    private data class SignPatch(
        val signed_at: String,
        val signed_by_user_id: HFID,
        val signed_by_name: String,
        val signer_cert_number: String,
        val signer_cert_type: String,
    )

    /**
     * Sign an entry. One patch sets the signing time together with the signer's identity and
     * certificate.
     *
     * @return null on success, or a human message to surface.
     */
    suspend fun sign(
        entry: HFLogbookEntry,
        signerAuthUserId: HFID?,
        signerName: String,
        certNumber: String?,
        certType: String?,
        nowIso: String,
    ): String? {
        /**
         * The certificate is checked before the sign-in link, so a profile lacking both reports
         * the missing certificate first.
         */
        if (certNumber.isNullOrBlank() || certType.isNullOrBlank()) {
            return t("No certificate on file for %s. An admin adds it under Users — 14 CFR 43.9(a)(4) requires the number and the kind of certificate.", signerName)
        }
        if (signerAuthUserId.isNullOrBlank()) {
            return t("That profile isn't linked to a sign-in yet.")
        }
        // Entry types that need an IA may only be signed by an IA or a repair station.
        if (entry.entryType.needsIA && certType != "A&P/IA" && certType != "Repair Station") {
            return t("An annual or progressive must be signed by an IA or a repair station. You hold %s.", certType)
        }
        return try {
            // SignPatch is built by position, so its argument order must match the field order of
            // the class.
            client.postgrest.from("hf_logbook_entries").update(
                SignPatch(nowIso, signerAuthUserId, signerName, certNumber, certType)
            ) { select(); filter { eq("id", entry.id) } }
                .decodeList<IdOnly>()
                .let {
                    // No error and no returned row means no row with this id was left to update.
                    if (it.isEmpty()) t("Nothing was signed — this entry is no longer in the log. Refresh and check it.")
                    else { hfAnnounce("logbook_changed"); null }
                }
        } catch (ex: Throwable) { message(ex) }
    }

    /**
     * Void an entry. A void always says why.
     *
     * @return null on success, or a human message to surface.
     */
    suspend fun void(entry: HFLogbookEntry, reason: String): String? {
        // Surrounding whitespace is dropped before the check, so a reason of only spaces is
        // refused and the trimmed text is what gets stored.
        val why = reason.trim()
        if (why.isEmpty()) return t("Say why it is being voided.")
        return try {
            client.postgrest.from("hf_logbook_entries")
                .update(VoidPatch(why)) { select(); filter { eq("id", entry.id) } }
                .decodeList<IdOnly>()
                .let {
                    if (it.isEmpty()) t("That entry wasn't voided — it is no longer in the log, or you can't write to it.")
                    else { hfAnnounce("logbook_changed"); null }
                }
        } catch (ex: Throwable) { message(ex) }
    }

    /**
     * Delete an entry outright. Only an unsigned draft may be deleted — a signed entry is voided,
     * never removed.
     *
     * @return null on success, or a human message to surface.
     */
    suspend fun deleteDraft(entry: HFLogbookEntry): String? {
        // This check only saves a round trip; the server may still refuse, which shows up as the
        // empty result below.
        if (entry.isSigned) return t("A signed entry can't be deleted. Void it instead.")
        return try {
            client.postgrest.from("hf_logbook_entries")
                .delete { select(); filter { eq("id", entry.id) } }
                .decodeList<IdOnly>()
                .let {
                    if (it.isEmpty()) t("That draft wasn't deleted — only a lead or an admin can remove one.")
                    else { hfAnnounce("logbook_changed"); null }
                }
        } catch (ex: Throwable) { message(ex) }
    }

    /**
     * Only void_reason is sent, so voiding leaves every other column of the entry as it was.
     */
    @Serializable
    private data class VoidPatch(val void_reason: String)

    // MARK: - Helpers

    /** A blank optional reads as null; everything else trimmed. */
    private fun String?.blank(): String? {
        /**
         * For example, null and "  " both give null, and " A&P " gives "A&P".
         */
        val t = this?.trim() ?: return null
        return if (t.isEmpty()) null else t
    }

    /** Maps a failed write to a message for the user, recognising the database's logbook rules. */
    private fun message(t: Throwable): String {
        // A throwable with no message matches none of the rules and falls through to the last
        // branch.
        val raw = t.message ?: ""
        // Branches are tried in order, so a message containing check_violation reads as a
        // signed-edit refusal even if it also names the signer check or closeout.
        return when {
            raw.contains("check_violation", ignoreCase = true) ||
                raw.contains("hf_logbook_block_signed_edit") ->
                t("A signed entry can't be edited — only voided and superseded.")
            raw.contains("hf_logbook_verify_signer", ignoreCase = true) ->
                t("That certificate doesn't match the one on your profile, so the entry wasn't signed.")
            raw.contains("closeout", ignoreCase = true) ->
                t("This job still has blockers that must be cleared before anything can be returned to service.")
            // The safe message is capped before it is shown.
            else -> t.hfSafeMessage()?.take(240) ?: t("Unknown error")
        }
    }
}
