package com.tellato.desktop.data.cloud

import com.tellato.core.hfLocalDay
import com.tellato.core.model.HFCalendarEvent
import com.tellato.core.model.HFEmployeePay
import com.tellato.core.model.HFEquipment
import com.tellato.core.model.HFEquipmentDoc
import com.tellato.core.model.HFEquipmentMaintenanceItem
import com.tellato.core.model.HFEquipmentServiceEntry
import com.tellato.core.model.HFManual
import com.tellato.core.model.HFPartLocation
import com.tellato.core.model.HFPartMovement
import com.tellato.core.model.HFPartRequest
import com.tellato.core.model.HFPartUsage
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFReimbursement
import com.tellato.core.model.HFShipment
import com.tellato.core.model.HFScheduledMaintItem
import com.tellato.core.model.HFSquawk
import com.tellato.core.model.HFTask
import com.tellato.core.model.HFTimeEntry
import com.tellato.core.model.HFTimeEntryCorrection
import com.tellato.core.model.HFTimeOffRequest
import com.tellato.core.model.HFUserProfile
import com.tellato.core.model.HFWorkLog
import com.tellato.data.ApprovalSendBody
import com.tellato.data.HFMaintenanceLinkSummary
import com.tellato.data.HFWriteRefused
import com.tellato.data.HoursAnomalyEntry
import com.tellato.data.HoursFlag
import com.tellato.data.ManualSearchHit
import com.tellato.data.OrgEvent
import com.tellato.data.SquawkTriageResult
import com.tellato.desktop.data.model.HFActiveShiftRow
import com.tellato.desktop.data.model.HFBillingSettings
import com.tellato.desktop.data.model.HFCustomer
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.data.model.HFInvoiceLine
import com.tellato.desktop.data.model.HFMaintenanceItem
import com.tellato.desktop.data.model.HFPartCost
import com.tellato.desktop.data.model.HFVisitCosting
import com.tellato.desktop.data.model.HFWorkOrder
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.PostgrestUpdate
import io.github.jan.supabase.storage.storage
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

/**
 * The shop's data in the Supabase project: one fetch per list of the org snapshot, the writes the
 * store makes, storage uploads, and the org event feed that tells other devices to refresh.
 */
class HFCloudSyncService {
    /** The org's QuickBooks Online company, as the quickbooks edge function reports it. */
    @Serializable
    data class QBOConnection(
        @SerialName("company_name") val companyName: String,
        @SerialName("connected_at") val connectedAt: String? = null,
    )

    /** The request body of the quickbooks edge function; [invoiceId] names the invoice to push or send. */
    @Serializable
    data class QBOAction(val action: String, @SerialName("invoice_id") val invoiceId: String? = null)

    data class OrgSalesTax(val state: String?, val rateMpct: Int?)

    @Serializable
    private data class OrgRow(
        val name: String,
        @SerialName("export_name") val exportName: String? = null,
        @SerialName("sales_tax_state") val salesTaxState: String? = null,
        @SerialName("sales_tax_rate_mpct") val salesTaxRateMpct: Int? = null,
        @SerialName("logo_path") val logoPath: String? = null,
    )

    @Serializable
    private data class SourceIdRow(@SerialName("source_id") val sourceId: String? = null)

    // No defaults: an emptied list must still be sent, or the update leaves the old one.
    @Serializable
    private data class Attachments(val photos: List<String>, val docs: List<HFEquipmentDoc>)

    private val client get() = SupabaseClientProvider.client
    private val db get() = client.postgrest

    private suspend inline fun <reified T : Any> orgRows(table: String, orgId: String): List<T> =
        db.from(table).select { filter { eq("org_id", orgId) } }.decodeList<T>()

    /** The org's planes; archived ones stay in the table and leave the snapshot. */
    suspend fun fetchPlanes(orgId: String): List<HFPlane> =
        db.from("hf_aircraft").select { filter { eq("org_id", orgId); eq("is_archived", false) } }.decodeList()
    suspend fun fetchWorkLogs(orgId: String): List<HFWorkLog> = orgRows("hf_work_logs", orgId)
    suspend fun fetchUserProfiles(orgId: String): List<HFUserProfile> = orgRows("hf_user_profiles", orgId)
    suspend fun fetchManuals(orgId: String): List<HFManual> = orgRows("hf_manuals", orgId)
    suspend fun fetchSquawks(orgId: String): List<HFSquawk> = orgRows("hf_squawks", orgId)
    suspend fun fetchEmployeePay(orgId: String): List<HFEmployeePay> = orgRows("hf_employee_pay", orgId)
    suspend fun fetchCustomers(orgId: String): List<HFCustomer> = orgRows("hf_customers", orgId)
    suspend fun fetchWorkOrders(orgId: String): List<HFWorkOrder> = orgRows("hf_work_orders", orgId)
    suspend fun fetchInvoices(orgId: String): List<HFInvoice> = orgRows("hf_invoices", orgId)
    suspend fun fetchMaintenanceItems(orgId: String): List<HFMaintenanceItem> = orgRows("hf_maintenance_items", orgId)
    suspend fun fetchPartRequests(orgId: String): List<HFPartRequest> = orgRows("hf_part_requests", orgId)
    suspend fun fetchPartLocations(orgId: String): List<HFPartLocation> = orgRows("hf_part_locations", orgId)
    suspend fun fetchPartCosts(orgId: String): List<HFPartCost> = orgRows("hf_part_costs", orgId)
    suspend fun fetchTasks(orgId: String): List<HFTask> = orgRows("hf_tasks", orgId)
    suspend fun fetchTimeOffRequests(orgId: String): List<HFTimeOffRequest> = liveRows("hf_time_off_requests", orgId)
    suspend fun fetchCalendarEvents(orgId: String): List<HFCalendarEvent> = liveRows("hf_calendar_events", orgId)
    suspend fun fetchActiveShifts(orgId: String): List<HFActiveShiftRow> = orgRows("hf_active_shifts", orgId)
    suspend fun fetchReimbursements(orgId: String): List<HFReimbursement> = orgRows("hf_reimbursements", orgId)
    suspend fun fetchTimeEntryCorrections(orgId: String): List<HFTimeEntryCorrection> = orgRows("hf_time_entry_corrections", orgId)
    suspend fun fetchManualAssignments(orgId: String): List<ManualPlaneAssignmentRow> = orgRows("hf_manual_plane_assignments", orgId)
    suspend fun fetchEquipment(orgId: String): List<HFEquipment> = orgRows("hf_equipment", orgId)
    suspend fun fetchEquipmentMaintenanceItems(orgId: String): List<HFEquipmentMaintenanceItem> = orgRows("hf_equipment_maintenance_items", orgId)
    suspend fun fetchEquipmentServiceLog(orgId: String): List<HFEquipmentServiceEntry> = orgRows("hf_equipment_service_log", orgId)

    /** Every entry of the org for an admin; only the signed-in user's own otherwise. */
    suspend fun fetchTimeEntries(orgId: String, isAdmin: Boolean): List<HFTimeEntry> =
        if (isAdmin) orgRows("hf_time_entries", orgId) else mine("hf_time_entries", orgId)

    /** Every stock movement of the org for an admin; only those the signed-in user made otherwise. */
    suspend fun fetchPartMovements(orgId: String, isAdmin: Boolean): List<HFPartMovement> =
        if (isAdmin) orgRows("hf_part_movements", orgId) else mine("hf_part_movements", orgId)

    private suspend inline fun <reified T : Any> mine(table: String, orgId: String): List<T> {
        val uid = client.auth.currentUserOrNull()?.id ?: return emptyList()
        return db.from(table).select { filter { eq("org_id", orgId); eq("user_id", uid) } }.decodeList<T>()
    }

    /** Source ids (squawks, work logs, part uses …) that an invoice line of the org already bills. */
    suspend fun fetchBilledSourceIds(orgId: String): Set<String> =
        db.from("hf_invoice_lines").select(Columns.list("source_id")) { filter { eq("org_id", orgId) } }
            .decodeList<SourceIdRow>().mapNotNull { it.sourceId }.toSet()

    suspend fun fetchBillingSettings(orgId: String): HFBillingSettings? =
        orgRows<HFBillingSettings>("hf_billing_settings", orgId).firstOrNull()

    private suspend fun org(orgId: String): OrgRow =
        db.from("organizations").select { filter { eq("id", orgId) } }.decodeSingle()

    /** The org's name and the business name for exported documents. */
    suspend fun fetchOrgNames(orgId: String): Pair<String, String?> = org(orgId).let { it.name to it.exportName }

    /** The shop's logo from storage; null when it has none. */
    suspend fun fetchOrgLogoBytes(orgId: String): ByteArray? =
        org(orgId).logoPath?.let { client.storage.from(ORG_LOGO_BUCKET).downloadAuthenticated(it) }

    /** Null when the shop has set no sales tax. */
    suspend fun fetchOrgSalesTax(orgId: String): OrgSalesTax? = org(orgId).let {
        if (it.salesTaxState == null && it.salesTaxRateMpct == null) null else OrgSalesTax(it.salesTaxState, it.salesTaxRateMpct)
    }

    /** Manual id → number of indexed references. */
    suspend fun fetchManualReferenceCounts(orgId: String): Map<String, Int> =
        db.rpc("hf_manual_reference_counts", buildJsonObject { put("p_org_id", orgId) })
            .decodeList<CountRow>().mapNotNull { row -> row.manualId?.let { it to row.refCount } }.toMap()

    /** The connected QuickBooks company of the signed-in user's org; null when none is connected. */
    suspend fun quickBooksStatus(): QBOConnection? =
        Json.decodeFromString(client.functions.invoke("quickbooks", QBOAction("status")).bodyAsText())

    /** Brings the QuickBooks company's customers into hf_customers. */
    suspend fun quickBooksImportCustomers() {
        quickBooks(QBOAction("import_customers"))
    }

    /** Writes the invoice into QuickBooks; the warnings of a push that went through. */
    suspend fun quickBooksPushInvoice(invoiceId: String): List<String> =
        quickBooks(QBOAction("push_invoice", invoiceId))["warnings"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()

    /** Has QuickBooks email the pushed invoice to its customer. */
    suspend fun quickBooksSendInvoice(invoiceId: String) {
        quickBooks(QBOAction("send_invoice", invoiceId))
    }

    /** The address of the page that connects the org's QuickBooks company, to open in a browser. */
    suspend fun quickBooksConnectUrl(): String = quickBooks(QBOAction("connect"))["url"]!!.jsonPrimitive.content

    /** The function's answer; a refusal is thrown with its `error` text as the message. */
    private suspend fun quickBooks(action: QBOAction): JsonObject = try {
        Json.parseToJsonElement(client.functions.invoke("quickbooks", action).bodyAsText()).jsonObject
    } catch (e: RestException) {
        error(EmployeeAccessCloud.serverError(e.error) ?: e.error)
    }

    suspend fun fetchInvoiceLines(invoiceIds: List<String>): List<HFInvoiceLine> =
        db.from("hf_invoice_lines").select { filter { isIn("invoice_id", invoiceIds) }; order("position", Order.ASCENDING) }.decodeList()

    suspend fun fetchPartUsages(planeId: String): List<HFPartUsage> =
        db.from("hf_part_usages").select { filter { eq("plane_id", planeId) } }.decodeList()

    /** Each plane's hours, invoiced amounts, costs and margin (view hf_visit_costing). */
    suspend fun fetchVisitCosting(orgId: String): List<HFVisitCosting> = orgRows("hf_visit_costing", orgId)

    /**
     * Inserts the invoice, then its lines. Each line carries every value it has, defaults included,
     * since a column that only some rows of a batch name goes in as null for the others.
     */
    suspend fun createInvoice(invoice: HFInvoice, lines: List<HFInvoiceLine>) {
        db.from("hf_invoices").insert(invoice)
        val json = Json { encodeDefaults = true; explicitNulls = false }
        if (lines.isNotEmpty()) db.from("hf_invoice_lines").insert(lines.map { json.encodeToJsonElement(it).jsonObject })
    }

    suspend fun upsertActiveShift(row: HFActiveShiftRow) {
        db.from("hf_active_shifts").upsert(row) { onConflict = "user_id" }
    }

    /** True when the user had a published shift and it is now gone. */
    suspend fun deleteActiveShift(authUserId: String): Boolean =
        db.from("hf_active_shifts").delete { select(); filter { eq("user_id", authUserId) } }
            .decodeList<HFActiveShiftRow>().isNotEmpty()

    /** Files worked minutes on the local day of [startedAt]. */
    suspend fun createTimeEntry(
        orgId: String, userId: String?, userName: String, planeId: String?, planeTailNumber: String?,
        startedAt: String, billableMinutes: Int, lunchNotes: String, workLogId: String?, squawkId: String?,
    ) {
        db.from("hf_time_entries").insert(
            HFTimeEntry(
                id = UUID.randomUUID().toString(), orgId = orgId, userId = userId, userName = userName,
                planeId = planeId, planeTailNumber = planeTailNumber, entryDate = hfLocalDay(startedAt).toString(),
                startedAt = startedAt, minutesWorked = billableMinutes, notes = lunchNotes,
                workLogId = workLogId, squawkId = squawkId,
            )
        )
    }

    suspend fun upsertTask(task: HFTask) {
        db.from("hf_tasks").upsert(task)
    }

    suspend fun updateTaskStatus(taskId: String, newStatus: String) = patch("hf_tasks", taskId) { set("status", newStatus) }

    suspend fun updateTaskAssignee(taskId: String, accountId: String?, assigneeName: String?) =
        patch("hf_tasks", taskId) { set("assignee_id", accountId); set("assignee_name", assigneeName) }

    suspend fun updateSquawkStatus(squawkId: String, newStatus: String) = patch("hf_squawks", squawkId) { set("status", newStatus) }

    suspend fun updateWorkLogStatus(workLogId: String, newStatus: String) = patch("hf_work_logs", workLogId) { set("status", newStatus) }

    suspend fun updateWorkLogAssignee(workLogId: String, assignedUserId: String, assignedUserName: String) =
        patch("hf_work_logs", workLogId) { set("assigned_user_id", assignedUserId); set("assigned_user_name", assignedUserName) }

    /** A pinned work log carries the time it was pinned as its pin note. */
    suspend fun setWorkLogPinned(workLogId: String, pinned: Boolean) =
        patch("hf_work_logs", workLogId) { set("pin_note", if (pinned) Instant.now().toString() else null) }

    // ---- work logs: a new log, its manual link and its checklist of manual sections ----

    /** One manual section on a work log's checklist, with how well it matched (view hf_work_log_checklist_items). */
    @Serializable
    data class ChecklistItem(
        @SerialName("reference_id") val referenceId: String,
        val score: Double = 0.0,
        @SerialName("is_done") val isDone: Boolean = false,
        @SerialName("manual_id") val manualId: String? = null,
        val title: String? = null,
        @SerialName("reference_code") val referenceCode: String? = null,
        @SerialName("page_start") val pageStart: Int? = null,
        @SerialName("page_end") val pageEnd: Int? = null,
        @SerialName("source_manual_name") val sourceManualName: String? = null,
    )

    @Serializable
    private data class OrganizeResult(val added: Int = 0)

    /** Files a work log; the manual arguments link it to a section as [linkWorkLogToReference] does. */
    suspend fun createWorkLog(
        orgId: String, planeId: String?, planeTailNumber: String, title: String, category: String, notes: String,
        referenceCode: String?, ataChapter: String?, importSourceName: String, isImportedRecord: Boolean,
        manualReferenceId: String?, manualPageStart: Int?, manualPageEnd: Int?, manualTitle: String?, manualSourceManual: String?,
        sourceItemNumber: String?, createdByUserId: String?, createdByUserName: String?, workOrderId: String?,
    ) {
        db.from("hf_work_logs").insert(buildJsonObject {
            put("org_id", orgId); put("plane_id", planeId); put("plane_tail_number", planeTailNumber); put("title", title)
            put("category", category); put("details", notes); put("reference_code", referenceCode); put("source_ata_code", ataChapter)
            put("import_source_name", importSourceName); put("is_imported_record", isImportedRecord)
            put("reference_id", manualReferenceId); put("manual_page_start", manualPageStart); put("manual_page_end", manualPageEnd)
            put("reference_title", manualTitle); put("manual_source_name", manualSourceManual); put("source_item_number", sourceItemNumber)
            put("created_by_user_id", createdByUserId); put("created_by_user_name", createdByUserName); put("work_order_id", workOrderId)
        })
    }

    suspend fun linkWorkLogToReference(workLogId: String, patch: Patch) {
        db.from("hf_work_logs").update(patch) { filter { eq("id", workLogId) } }
    }

    suspend fun fetchWorkLogChecklist(workLogId: String): List<ChecklistItem> =
        db.from("hf_work_log_checklist_items").select { filter { eq("work_log_id", workLogId) } }.decodeList()

    suspend fun setWorkLogChecklistItem(workLogId: String, referenceId: String, done: Boolean) {
        db.from("hf_work_log_checklist").update({ set("is_done", done) }) {
            filter { eq("work_log_id", workLogId); eq("reference_id", referenceId) }
        }
    }

    /** The organize-work-log function adds the plane's matching manual sections to the checklist; answers how many are new. */
    suspend fun organizeWorkLog(workLogId: String): Int =
        Json.decodeFromString<OrganizeResult>(
            client.functions.invoke("organize-work-log", buildJsonObject { put("work_log_id", workLogId) }).bodyAsText()
        ).added

    suspend fun updatePartRequestStatus(partRequestId: String, status: String) =
        patch("hf_part_requests", partRequestId) { set("status", status) }

    private suspend fun patch(table: String, id: String, change: PostgrestUpdate.() -> Unit) {
        db.from(table).update(change) { filter { eq("id", id) } }
    }

    suspend fun upsertCalendarEvent(rec: HFCalendarEvent) {
        db.from("hf_calendar_events").upsert(rec)
    }

    suspend fun upsertTimeOffRequest(rec: HFTimeOffRequest) {
        db.from("hf_time_off_requests").upsert(rec)
    }

    suspend fun deleteEquipment(id: String) = delete("hf_equipment", id)
    suspend fun deleteMaintenanceItem(id: String) = delete("hf_equipment_maintenance_items", id)
    suspend fun deletePartLocation(id: String) = delete("hf_part_locations", id)

    private suspend fun delete(table: String, id: String) {
        db.from(table).delete { filter { eq("id", id) } }
    }

    /** Adds [delta] to the shelf quantity on the server and returns the new quantity. */
    suspend fun adjustPartLocationQuantity(id: String, delta: Int): Int =
        db.rpc("hf_adjust_part_location", buildJsonObject { put("p_id", id); put("p_delta", delta) }).decodeAs()

    /** Records a part used on a job; one drawn from [locationId] comes off that shelf. */
    suspend fun recordPartUsage(
        orgId: String, locationId: String?, quantity: Int, description: String, partNumber: String,
        planeId: String?, squawkId: String?, notes: String, userId: String?, userName: String?,
    ) {
        db.rpc("hf_record_part_usage", buildJsonObject {
            put("p_org_id", orgId); put("p_location_id", locationId); put("p_quantity", quantity)
            put("p_part_name", description); put("p_part_number", partNumber); put("p_plane_id", planeId)
            put("p_squawk_id", squawkId); put("p_notes", notes); put("p_user_id", userId); put("p_user_name", userName)
        })
    }

    /** One row of the org's activity log, as [logAudit] writes it. */
    @Serializable
    data class AuditEntry(
        @SerialName("created_at") val createdAt: String,
        @SerialName("actor_name") val actorName: String? = null,
        val summary: String,
    )

    /** The org's activity log, newest first. */
    suspend fun fetchAuditLog(orgId: String): List<AuditEntry> =
        db.from("hf_audit_log").select { filter { eq("org_id", orgId) }; order("created_at", Order.DESCENDING) }.decodeList()

    /** Changes the org's row; false when no row changed (only an admin of the org may change it). */
    suspend fun updateOrganization(orgId: String, change: PostgrestUpdate.() -> Unit): Boolean =
        db.from("organizations").update(change) { select(); filter { eq("id", orgId) } }.decodeList<JsonObject>().isNotEmpty()

    suspend fun logAudit(
        orgId: String, actorUserId: String?, actorName: String?, entityType: String, entityId: String, action: String, summary: String,
    ) {
        db.from("hf_audit_log").insert(buildJsonObject {
            put("org_id", orgId); put("actor_user_id", actorUserId); put("actor_name", actorName)
            put("entity_type", entityType); put("entity_id", entityId); put("action", action); put("summary", summary)
        })
    }

    /** Rewrites an equipment item's photo paths and documents through [transform]. */
    suspend fun changeEquipmentAttachments(
        equipmentId: String,
        transform: (List<String>, List<HFEquipmentDoc>) -> Pair<List<String>, List<HFEquipmentDoc>>,
    ) {
        val cur = db.from("hf_equipment").select(Columns.list("photos", "docs")) { filter { eq("id", equipmentId) } }
            .decodeSingle<Attachments>()
        val (photos, docs) = transform(cur.photos, cur.docs)
        db.from("hf_equipment").update(Attachments(photos, docs)) { filter { eq("id", equipmentId) } }
    }

    suspend fun uploadEquipmentDoc(bytes: ByteArray, orgId: String, equipmentId: String, fileName: String, contentType: ContentType): String =
        upload(EQUIPMENT_BUCKET, "$orgId/$equipmentId/${UUID.randomUUID()}-${fileName.replace(' ', '_')}", bytes, contentType)

    suspend fun deleteEquipmentDocFile(path: String) {
        client.storage.from(EQUIPMENT_BUCKET).delete(path)
    }

    /** A link to an equipment document or photo that opens without signing in, for an hour. */
    suspend fun signedEquipmentDocURL(path: String): String = client.storage.from(EQUIPMENT_BUCKET).createSignedUrl(path, 1.hours)

    suspend fun insertEquipment(equipment: HFEquipment) {
        db.from("hf_equipment").insert(equipment)
    }

    suspend fun updateEquipment(id: String, name: String, registration: String?) =
        patch("hf_equipment", id) { set("name", name); set("registration", registration) }

    suspend fun insertEquipmentServiceEntry(entry: HFEquipmentServiceEntry) {
        db.from("hf_equipment_service_log").insert(entry)
    }

    suspend fun uploadPartLocationPhoto(jpeg: ByteArray, orgId: String, partId: String): String =
        upload("part-photos", "$orgId/$partId/${UUID.randomUUID()}.jpg", jpeg, ContentType.Image.JPEG)

    suspend fun uploadSquawkPhoto(jpeg: ByteArray, orgId: String, squawkId: String): String =
        upload("squawk-photos", "$orgId/$squawkId/${UUID.randomUUID()}.jpg", jpeg, ContentType.Image.JPEG)

    private suspend fun upload(bucket: String, path: String, bytes: ByteArray, type: ContentType): String {
        client.storage.from(bucket).upload(path, bytes) { contentType = type }
        return path
    }

    /** The owner's link to approve or decline a plane's squawks, as the squawk-approval function answers it. */
    @Serializable
    data class ApprovalLink(val url: String)

    /** Asks the squawk-approval function for an owner's link to [squawkIds], valid for [expiresDays]. */
    suspend fun sendSquawkApproval(planeId: String, squawkIds: List<String>, notes: String, expiresDays: Int, rememberEmail: Boolean): ApprovalLink =
        Json.decodeFromString(
            client.functions.invoke("squawk-approval", ApprovalSendBody(planeId, squawkIds, notes, expiresDays, rememberEmail)).bodyAsText()
        )

    suspend fun insertPlane(row: JsonObject) {
        db.from("hf_aircraft").insert(row)
    }

    suspend fun updatePlane(planeId: String, change: PostgrestUpdate.() -> Unit) = patch("hf_aircraft", planeId) {
        change()
        set("updated_at", Instant.now().toString())
    }

    suspend fun setPlaneArchived(planeId: String, archived: Boolean) {
        db.from("hf_aircraft").update(SetPlaneArchivedPatch(archived, Instant.now().toString())) { filter { eq("id", planeId) } }
    }

    /** Rewrites a plane's scheduled maintenance items through [transform], from the stored list. */
    suspend fun changeScheduledMaintenance(planeId: String, transform: (List<HFScheduledMaintItem>) -> List<HFScheduledMaintItem>) {
        val cur = db.from("hf_aircraft").select(Columns.list("scheduled_maintenance")) { filter { eq("id", planeId) } }
            .decodeSingle<ScheduledMaintenance>()
        db.from("hf_aircraft").update(ScheduledMaintenance(transform(cur.items))) { filter { eq("id", planeId) } }
    }

    @Serializable
    private data class ScheduledMaintenance(@SerialName("scheduled_maintenance") val items: List<HFScheduledMaintItem>)

    /** Tells the org's other devices that something changed; [deviceId] is the sender. */
    suspend fun emitOrgEvent(orgId: String, deviceId: String, eventType: String = "changed") {
        db.from("hf_org_events").insert(buildJsonObject {
            put("org_id", orgId); put("device_id", deviceId); put("event_type", eventType)
        })
    }

    /** The org's events from other devices, from now on, read every [EVENT_POLL_MS]. */
    fun orgEventFlow(orgId: String, deviceId: String): Flow<OrgEvent> = flow {
        var last = db.from("hf_org_events").select {
            filter { eq("org_id", orgId) }
            order("id", Order.DESCENDING)
            limit(1)
        }.decodeList<OrgEvent>().firstOrNull()?.id ?: 0L
        while (true) {
            delay(EVENT_POLL_MS)
            val events = db.from("hf_org_events").select {
                filter { eq("org_id", orgId); gt("id", last) }
                order("id", Order.ASCENDING)
            }.decodeList<OrgEvent>()
            for (ev in events) {
                last = ev.id
                if (ev.deviceId != deviceId) emit(ev)
            }
        }
    }

    // ---- manuals ----

    /** Records that the user took the disclaimer of [kind] ("manual_revision") before importing. */
    suspend fun recordDisclaimerAcknowledgment(orgId: String, userId: String, userName: String, kind: String) {
        db.from("hf_disclaimer_acknowledgments").insert(buildJsonObject {
            put("org_id", orgId); put("user_id", userId); put("user_name", userName); put("kind", kind)
        })
    }

    /** Assigns the manuals to the plane; a manual already assigned to it stays as it is. */
    suspend fun attachManualsToPlane(orgId: String, planeId: String, tail: String, manualIds: List<String>, userId: String?) {
        db.from("hf_manual_plane_assignments").upsert(manualIds.map { id ->
            buildJsonObject {
                put("org_id", orgId); put("manual_id", id); put("plane_id", planeId)
                put("plane_tail_number", tail); put("attached_by_user_id", userId)
            }
        }) { onConflict = "manual_id,plane_id"; ignoreDuplicates = true }
    }

    suspend fun deleteManualReferencesForManual(manualId: String, orgId: String) {
        db.from("hf_manual_references").delete { filter { eq("manual_id", manualId); eq("org_id", orgId) } }
    }

    suspend fun countManualReferences(manualId: String, orgId: String): Int =
        db.from("hf_manual_references").select(Columns.list("id")) {
            count(Count.EXACT)
            limit(1)
            filter { eq("manual_id", manualId); eq("org_id", orgId) }
        }.countOrNull()?.toInt() ?: 0

    /** Writes a fresh reference per section of the manual, reporting (saved, total) as batches land. */
    suspend fun upsertManualReferencesBatched(
        orgId: String, manualId: String, planeId: String?, planeTailNumber: String?, manualNameSnapshot: String,
        sections: List<ParsedManualSection>, manualKind: String?, onProgress: (Int, Int) -> Unit,
    ) {
        ManualImporter.saveSections(orgId, manualId, planeId, planeTailNumber, manualNameSnapshot, sections, manualKind, onProgress)
    }

    @Serializable
    private data class IpcRowPage(@SerialName("reference_id") val referenceId: String, @SerialName("page_number") val pageNumber: Int)

    /**
     * The org's manual sections (not a work card's checklist rows) whose text holds [partNumber], in
     * any case, and those with a parts-list row of it, each of these at the row's page.
     */
    suspend fun findPartInManuals(orgId: String, partNumber: String): List<ManualSearchHit> {
        val like = "%${partNumber.trim()}%"
        val columns = Columns.list("id", "manual_id", "reference_code", "title", "page_start", "page_end", "source_manual_name")
        val refs = db.from("hf_manual_references")
        val inText = refs.select(columns) {
            filter { eq("org_id", orgId); filterNot("manual_id", FilterOperator.IS, null); ilike("body_text", like) }
        }.decodeList<ManualSearchHit>()
        val rows = db.from("hf_manual_ipc_rows").select(Columns.list("reference_id", "page_number")) {
            filter { eq("org_id", orgId); ilike("part_number", like) }
        }.decodeList<IpcRowPage>()
        val owners = if (rows.isEmpty()) emptyMap() else refs.select(columns) {
            filter { isIn("id", rows.map { it.referenceId }.distinct()) }
        }.decodeList<ManualSearchHit>().associateBy { it.id }
        val inRows = rows.mapNotNull { r -> owners[r.referenceId]?.copy(pageStart = r.pageNumber, pageEnd = r.pageNumber) }
        return (inText + inRows).distinctBy { it.id to it.pageStart }.sortedWith(compareBy({ it.sourceManualName }, { it.pageStart }))
    }

    /** Links the plane's active maintenance items to the sections of its manuals by task code and AMM refs. */
    suspend fun linkMaintenanceItems(planeId: String): HFMaintenanceLinkSummary =
        db.rpc("hf_link_maintenance_items", buildJsonObject { put("p_plane_id", planeId) }).decodeAs()

    // ---- due lists, work cards and What's Due ----

    /** A manual page a due item is linked to (view hf_maintenance_item_pages). */
    @Serializable
    data class MaintenanceItemPage(
        @SerialName("item_id") val itemId: String,
        @SerialName("manual_id") val manualId: String? = null,
        @SerialName("reference_code") val referenceCode: String? = null,
        @SerialName("page_start") val pageStart: Int? = null,
    )

    /** The manual sections indexed for the plane [planeTail], its work-card checklists left out. */
    suspend fun searchManualReferences(orgId: String, planeTail: String): List<ManualSearchHit> =
        db.from("hf_manual_references").select(
            Columns.list("id", "reference_code", "title", "body_text", "page_start", "page_end", "source_manual_name")
        ) { filter { eq("org_id", orgId); eq("plane_tail_number", planeTail); filterNot("manual_id", FilterOperator.IS, null) } }
            .decodeList()

    /** Writes the changed columns of a due item; a write that touches no row is refused. */
    suspend fun updateMaintenanceItem(id: String, patch: JsonObject) {
        val touched = db.from("hf_maintenance_items").update(patch) { select(Columns.list("id")); filter { eq("id", id) } }
            .decodeList<IdRow>()
        if (touched.isEmpty()) throw HFWriteRefused("due item")
    }

    /** Records the item done on [doneOn] at the plane's times; its clocks start again from there. */
    suspend fun signOffMaintenanceItem(itemId: String, doneOn: String, doneHours: Double?, doneCycles: Int?, signedByName: String?) {
        db.rpc("hf_sign_off_maintenance_item", buildJsonObject {
            put("p_item_id", itemId); put("p_done_on", doneOn); put("p_done_hours", doneHours)
            put("p_done_cycles", doneCycles); put("p_signed_by_name", signedByName)
        })
    }

    suspend fun fetchMaintenanceItemPages(orgId: String): List<MaintenanceItemPage> = orgRows("hf_maintenance_item_pages", orgId)

    /**
     * Puts a work card's inspection package on the plane as checklist sections of [fileName] (no
     * manual), in place of the ones an earlier import of that file made, and onto the checklist of
     * the package's work logs imported from it.
     */
    suspend fun replaceInspectionChecklist(orgId: String, planeId: String, planeTail: String, fileName: String, kind: String, items: List<WorkCardParser.ParsedItem>) {
        db.from("hf_manual_references").delete {
            filter { eq("org_id", orgId); eq("plane_id", planeId); eq("source_manual_name", fileName); eq("inspection_kind", kind); exact("manual_id", null) }
        }
        val rows = items.map {
            ChecklistRow(UUID.randomUUID().toString(), orgId, planeId, planeTail, it.description, it.ataCode, null, it.pageStart,
                fileName, kind, emptyList(), emptyList(), emptyList(), null)
        }
        if (rows.isEmpty()) return
        db.from("hf_manual_references").insert(rows)
        val logs = db.from("hf_work_logs").select(Columns.list("id")) {
            filter {
                eq("org_id", orgId); eq("plane_id", planeId); eq("import_source_name", fileName)
                eq("reference_code", WorkLogImporter.inspectionRefCode(kind))
            }
        }.decodeList<IdRow>()
        if (logs.isNotEmpty()) db.from("hf_work_log_checklist").insert(logs.flatMap { log ->
            rows.map { r -> buildJsonObject { put("org_id", orgId); put("work_log_id", log.id); put("reference_id", r.id) } }
        })
    }
    // ---- parts: shelf, orders, shipment trackers ----

    /** Saves a shelf part's own fields (its photos keep theirs) and returns the stored row. */
    suspend fun upsertPartLocation(part: HFPartLocation, orgId: String): HFPartLocation =
        db.from("hf_part_locations").upsert(buildJsonObject {
            put("id", part.id); put("org_id", orgId); put("part_number", part.partNumber); put("quantity", part.quantity)
            put("stock_status", part.stockStatus); put("needs_urgent_reorder", part.needsUrgentReorder)
        }) { select() }.decodeSingle()

    suspend fun setPartLocationPhotos(id: String, photos: List<String>) = patch("hf_part_locations", id) { set("photos", photos) }

    suspend fun signedPartPhotoURL(path: String): String = client.storage.from("part-photos").createSignedUrl(path, 3600.seconds)

    /** Every field is sent, so one cleared on edit is cleared in the row too. */
    suspend fun upsertPartRequest(req: HFPartRequest) {
        db.from("hf_part_requests").upsert(everyField.encodeToJsonElement(req))
    }

    suspend fun deletePartRequests(ids: Collection<String>) {
        db.from("hf_part_requests").delete { filter { isIn("id", ids.toList()) } }
    }

    /** The org's trackers that are not archived, newest first. */
    suspend fun fetchShipments(orgId: String): List<HFShipment> =
        db.from("hf_shipments").select {
            filter { eq("org_id", orgId); eq("is_archived", false) }
            order("created_at", Order.DESCENDING)
        }.decodeList()

    suspend fun addShipment(
        orgId: String, direction: String, carrier: String, trackingNumber: String, description: String, counterparty: String,
        partRequestId: String?, partMovementId: String?, planeId: String?, createdByName: String,
    ): HFShipment = db.from("hf_shipments").insert(buildJsonObject {
        put("org_id", orgId); put("direction", direction); put("carrier", carrier); put("tracking_number", trackingNumber)
        put("description", description); put("counterparty", counterparty); put("part_request_id", partRequestId)
        put("part_movement_id", partMovementId); put("plane_id", planeId); put("created_by_name", createdByName)
    }) { select() }.decodeSingle()

    /** Sets the status and/or archives; a write that touches no row is refused. */
    suspend fun updateShipment(id: String, status: String?, isArchived: Boolean?): HFShipment =
        db.from("hf_shipments").update({
            status?.let { set("status", it) }
            isArchived?.let { set("is_archived", it) }
        }) { select(); filter { eq("id", id) } }.decodeList<HFShipment>().singleOrNull() ?: throw HFWriteRefused("shipment")

    suspend fun deleteShipment(id: String) {
        val gone = db.from("hf_shipments").delete { select(); filter { eq("id", id) } }.decodeList<IdRow>()
        if (gone.isEmpty()) throw HFWriteRefused("shipment")
    }

    @Serializable
    private data class CarrierRefresh(val live: Boolean)

    /** Asks the carrier-tracking function to update the org's open trackers; true when live status is on. */
    suspend fun refreshShipments(orgId: String): Boolean =
        Json.decodeFromString<CarrierRefresh>(
            client.functions.invoke("carrier-tracking", buildJsonObject { put("org_id", orgId) }).bodyAsText()
        ).live

    // ---- hours and schedule ----

    /** The org's rows that are not soft-deleted (deleted_at unset). */
    private suspend inline fun <reified T : Any> liveRows(table: String, orgId: String): List<T> =
        db.from(table).select { filter { eq("org_id", orgId); exact("deleted_at", null) } }.decodeList<T>()

    suspend fun softDeleteCalendarEvent(id: String) = patch("hf_calendar_events", id) { set("deleted_at", Instant.now().toString()) }
    suspend fun softDeleteTimeOffRequest(id: String) = patch("hf_time_off_requests", id) { set("deleted_at", Instant.now().toString()) }

    /** Every field of [rec] is written, defaults included, so a field cleared in the edit is cleared here too. */
    suspend fun updateCalendarEvent(rec: HFCalendarEvent) {
        db.from("hf_calendar_events").update(everyField.encodeToJsonElement(rec)) { filter { eq("id", rec.id) } }
    }

    suspend fun decideTimeOffRequest(id: String, status: String, reviewedBy: String, reviewedAt: Long) =
        patch("hf_time_off_requests", id) { set("status", status); set("reviewed_by", reviewedBy); set("reviewed_at", reviewedAt) }

    /** Sets the correction's status; an applied one first sets its entry's minutes to the requested ones. */
    suspend fun decideTimeEntryCorrection(c: HFTimeEntryCorrection, applied: Boolean) {
        if (applied && c.timeEntryId != null && c.requestedMinutes != null) {
            patch("hf_time_entries", c.timeEntryId) { set("minutes_worked", c.requestedMinutes) }
        }
        patch("hf_time_entry_corrections", c.id) { set("status", if (applied) "applied" else "rejected") }
    }

    suspend fun decideReimbursement(id: String, approve: Boolean) =
        patch("hf_reimbursements", id) { set("status", if (approve) "approved" else "rejected") }

    /** The hours-anomalies edge function's flags for [entries]. */
    suspend fun hoursAnomalies(entries: List<HoursAnomalyEntry>): List<HoursFlag> =
        Json.decodeFromString(client.functions.invoke("hours-anomalies", mapOf("entries" to entries)).bodyAsText())

    // ---- squawks: the batch save, photos, delete, AI triage ----

    /** Every column but created_at is sent, so each row of the batch has the same keys. */
    suspend fun insertSquawks(rows: List<HFSquawk>) {
        db.from("hf_squawks").insert(rows.map { JsonObject(everyField.encodeToJsonElement(it).jsonObject - "created_at") })
    }

    suspend fun setSquawkPhotos(id: String, photos: List<String>) = patch("hf_squawks", id) { set("photos", photos) }

    suspend fun deleteSquawks(ids: Collection<String>) {
        db.from("hf_squawks").delete { filter { isIn("id", ids.toList()) } }
    }

    suspend fun deleteSquawkPhotoFiles(paths: List<String>) {
        client.storage.from("squawk-photos").delete(paths)
    }

    suspend fun signedSquawkPhotoURL(path: String): String = client.storage.from("squawk-photos").createSignedUrl(path, 1.hours)

    @Serializable
    private data class TriageRequest(
        val description: String, val notes: String?, @SerialName("aircraft_codes") val aircraftCodes: List<String>?,
        val tail: String?, @SerialName("aircraft_type") val aircraftType: String?,
    )

    /** The squawk-triage function's system, ATA chapter, urgency and manual sections for a squawk of the plane [tail]. */
    suspend fun squawkTriage(description: String, notes: String?, aircraftCodes: List<String>?, tail: String?, aircraftType: String?): SquawkTriageResult =
        lenient.decodeFromString(
            client.functions.invoke("squawk-triage", TriageRequest(description, notes, aircraftCodes, tail, aircraftType)).bodyAsText()
        )

    companion object {
        const val EQUIPMENT_BUCKET = "equipment-docs"
        private val everyField = Json { encodeDefaults = true }
        private val lenient = Json { ignoreUnknownKeys = true }
        const val ORG_LOGO_BUCKET = "org-logos"
        const val EVENT_POLL_MS = 2_000L
    }
}
