package com.tellato.desktop.data

import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFSquawk
import com.tellato.core.model.HFTask
import com.tellato.core.model.accountId
import com.tellato.data.ManualSearchHit
import com.tellato.desktop.data.cloud.EquipmentCustodyCloud
import com.tellato.desktop.data.cloud.HFCloudSyncService
import com.tellato.desktop.data.cloud.ManualEmbeddingFiller
import com.tellato.desktop.data.cloud.Patch
import com.tellato.desktop.data.cloud.SupabaseClientProvider
import com.tellato.desktop.data.model.HFBillableJob
import com.tellato.desktop.data.model.HFWorkOrder
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFBillableSplit
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences

/**
 * The signed-in shop's data: the org snapshot the screens read, this machine's clock-in, and the
 * writes that change both. After sign-in [bootstrap] pulls the snapshot and keeps it fresh from the
 * org events of other devices, with a 60 s safety-net pull.
 */
object SharedStore {
    sealed class ReindexStatus {
        object Downloading : ReindexStatus()
        data class Scanning(val current: Int, val total: Int) : ReindexStatus()
        data class Uploading(val done: Int, val total: Int) : ReindexStatus()
        data class Success(val count: Int) : ReindexStatus()
        data class Failed(val message: String) : ReindexStatus()
    }

    /** Minutes of a shift given to one plane (and job) at clock-out. */
    data class PlaneSplit(
        val planeId: String?,
        val planeTailNumber: String,
        val minutes: Int,
        val workLogId: String? = null,
        val squawkId: String? = null,
    )

    data class PlaneCandidate(val plane: HFPlane, val workLogCount: Int)

    /** A squawk of the Add squawks dialog: [photos] are uploaded with it, and [partNeeded] becomes a part request. */
    data class SquawkDraft(
        val title: String, val notes: String, val category: String,
        val partNeeded: String = "", val photos: List<java.io.File> = emptyList(),
    )

    sealed class CreateResult {
        object Success : CreateResult()
        data class Error(val message: String) : CreateResult()
    }

    /** A call that can go through with warnings: the refusal's message, or null and the warnings. */
    data class DetailedResult(val error: String?, val warnings: List<String>)

    val _state = MutableStateFlow(ShopState.empty())
    val state: StateFlow<ShopState> = _state.asStateFlow()
    val _activeShift = MutableStateFlow(ShiftPersistence.load())
    val _reindexStatus = MutableStateFlow<Map<String, ReindexStatus>>(emptyMap())
    val _manualReferenceCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val reindexInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val partRequestStatusInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The org the snapshot belongs to; a pull for any other org is dropped. */
    @Volatile var bootstrappedOrgId: String? = null

    /** This installation's id, the sender of its org events. */
    val deviceId: String = Preferences.userRoot().node("com/tellato/desktop").let { prefs ->
        prefs.get("deviceId", null) ?: "desktop-${UUID.randomUUID()}".also { prefs.put("deviceId", it) }
    }

    fun deviceIdentifier(): String = deviceId

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val cloud = HFCloudSyncService()
    val user get() = SupabaseClientProvider.client.auth.currentUserOrNull()

    private val pullLock = Mutex()
    private var orgJobs = emptyList<Job>()
    private var keepAlive: Job? = null

    /** Starts the org's snapshot, live sync, clock keep-alive and AI-search catch-up after a sign-in. */
    fun bootstrap(orgId: String) {
        stop()
        bootstrappedOrgId = orgId
        _state.value = ShopState.empty().copy(currentOrgId = orgId)
        orgJobs = listOf(scope.launch(block = bootstrapTrace(orgId)), startRealtime(orgId))
        ManualEmbeddingFiller.resumePending(orgId)
        ManualEmbeddingFiller.startDailySweep(orgId)
    }

    /** Drops the org's data and stops its sync, at sign-out. */
    fun stop() {
        orgJobs.forEach { it.cancel() }
        ManualEmbeddingFiller.cancel()
        bootstrappedOrgId = null
        _state.value = ShopState.empty()
    }

    suspend fun pullSnapshot(orgId: String) = pullLock.withLock { pullSnapshotOnce(orgId) }

    suspend fun refresh() {
        bootstrappedOrgId?.let { refreshOrg(it) }
    }

    /** Listens to the org's events and, beside them, pulls every 60 s. */
    fun startRealtime(orgId: String): Job = scope.launch {
        launch { runRealtimeSync(orgId) }
        launch { runSafetyNetPoll(orgId) }
    }

    /** Who has each tool, and the shop's locations: createLocation sends the same event as a custody change. */
    suspend fun refreshEquipmentCustody() {
        val org = bootstrappedOrgId ?: return
        runCatching { EquipmentCustodyCloud.fetchCurrentCustody(org) }
            .onSuccess { custody -> _state.update { it.copy(equipmentCustody = custody) } }
        fetchShopLocations(org)?.let { locations -> _state.update { it.copy(shopLocations = locations) } }
    }

    fun publishMyShift(shift: ActiveShift) {
        val org = bootstrappedOrgId ?: return
        scope.launch { publishMyShift(shift, org, null) }
    }

    /** While clocked in, the shift is published again every few minutes, so the live board keeps it. */
    fun applyClockKeepAlive(hasActiveShift: Boolean) {
        keepAlive?.cancel()
        keepAlive = if (!hasActiveShift) null else scope.launch {
            while (isActive) {
                delay(KEEP_ALIVE_MS)
                _activeShift.value?.let { publishMyShift(it) }
            }
        }
    }

    /** 95 gives "1h 35m", 30 gives "30m". */
    fun formatLunch(minutes: Int): String = if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"

    /** Records who changed what in the org's activity log. */
    suspend fun logAudit(entityType: String, entityId: String, action: String, summary: String) {
        val org = bootstrappedOrgId ?: return
        val me = _state.value.currentUser
        cloud.logAudit(org, me?.accountId, me?.displayName, entityType, entityId, action, summary)
    }

    fun isOfflineError(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any { it is IOException }

    fun humanize(t: Throwable, fallback: String): String =
        if (isOfflineError(t)) t("That change couldn't be saved because the device is offline. Try again later.") else hfSafeMessage(t) ?: fallback

    fun squawkWriteMessage(e: Throwable, fallback: String): String? = humanize(e, fallback)

    fun partUsageMessage(t: Throwable): String = humanize(t, t("Couldn't record the part."))

    fun isBilled(job: HFBillableJob): Boolean = _state.value.billedSourceIds.let { billed ->
        job.sourceId in billed || job.pairedId in billed
    }

    /** The plane's open work order (the newest, as the snapshot orders them), or null. */
    fun openWorkOrderForPlane(planeId: String): HFWorkOrder? =
        _state.value.workOrders.firstOrNull { it.planeId == planeId && it.isOpen }

    /** The plane's squawks and work logs that an invoice may bill: finished, not yet billed, with their logged minutes. */
    fun billableSplitForInvoice(planeId: String): HFBillableSplit {
        val s = _state.value
        fun minutes(id: String) = s.timeEntries.filter { it.squawkId == id || it.workLogId == id }.sumOf { it.minutesWorked }
        val squawks = s.squawks.filter { it.planeId == planeId }
            .map { HFBillableJob("squawk", it.id, it.title, it.status == "resolved", loggedMinutes = minutes(it.id)) }
        val workLogs = s.workLogs.filter { it.planeId == planeId }
            .map { HFBillableJob("work_log", it.id, it.title, it.status == "done", loggedMinutes = minutes(it.id)) }
        return HFBillableSplit.of(squawks, workLogs, ::isBilled)
    }

    /** The page that connects the shop's QuickBooks company; null when the function refused or couldn't be reached. */
    suspend fun quickBooksConnectUrl(): String? = runCatching { cloud.quickBooksConnectUrl() }.getOrNull()

    /** Asks again which QuickBooks company is connected, as the snapshot does. */
    suspend fun refreshQuickBooksStatus() {
        val qbo = runCatching { pullQboConnection() }
        _state.update { s -> s.copy(quickBooks = qbo.getOrElse { s.quickBooks }, quickBooksUnreachable = qbo.isFailure) }
    }

    suspend fun quickBooksImportCustomers(): CreateResult = quickBooksCall { cloud.quickBooksImportCustomers() }

    suspend fun quickBooksSendInvoice(invoiceId: String): CreateResult = quickBooksCall { cloud.quickBooksSendInvoice(invoiceId) }

    suspend fun quickBooksPushInvoiceDetailed(invoiceId: String): DetailedResult {
        var warnings = emptyList<String>()
        return when (val r = quickBooksCall { warnings = cloud.quickBooksPushInvoice(invoiceId) }) {
            is CreateResult.Success -> DetailedResult(null, warnings)
            is CreateResult.Error -> DetailedResult(r.message, emptyList())
        }
    }

    /** Runs a QuickBooks action and, when it went through, pulls the shop's data again. */
    private suspend fun quickBooksCall(action: suspend () -> Unit): CreateResult = try {
        action()
        refresh()
        CreateResult.Success
    } catch (e: Exception) {
        CreateResult.Error(humanize(e, t("Couldn't reach QuickBooks.")))
    }

    /** Records a part used on a job and reloads the shelves it came from. */
    suspend fun recordPartUsed(
        locationId: String?, quantity: Int, description: String, partNumber: String,
        planeId: String?, squawkId: String?, notes: String,
    ): Result<Unit> = runCatching {
        val org = bootstrappedOrgId ?: error(t("No shop is open."))
        val me = _state.value.currentUser
        cloud.recordPartUsage(org, locationId, quantity, description, partNumber, planeId, squawkId, notes, me?.accountId, me?.displayName)
        val rows = cloud.fetchPartLocations(org)
        _state.update { it.copy(partLocations = rows) }
        runCatching { cloud.emitOrgEvent(org, deviceId, "part_usage_changed") }
    }

    fun updatePartRequestStatusSetLocal(id: String, status: String) {
        _state.update { s -> s.copy(partRequests = s.partRequests.map { if (it.id == id) it.copy(status = status) else it }) }
    }

    /** Sets a squawk's status at once and writes it; a failed write puts the old one back. */
    fun updateSquawkStatus(squawkId: String, newStatus: String) {
        val org = bootstrappedOrgId ?: return
        val previous = _state.value.squawks.firstOrNull { it.id == squawkId }?.status
        _state.update { s -> s.copy(squawks = s.squawks.map { if (it.id == squawkId) it.copy(status = newStatus) else it }) }
        scope.launch { updateSquawkStatus(squawkId, newStatus, org, previous) }
    }

    /** One status change per request at a time; [onError] gets the message of a failed one. */
    fun updatePartRequestStatus(id: String, newStatus: String, onError: (String) -> Unit) {
        val org = bootstrappedOrgId ?: return
        val req = _state.value.partRequests.firstOrNull { it.id == id } ?: return
        if (!partRequestStatusInFlight.add(id)) return
        updatePartRequestStatusSetLocal(id, newStatus)
        scope.launch { updatePartRequestStatus(id, newStatus, req.status, onError, req, org) }
    }

    /** Makes a task of the squawk, at once on this screen, then in the cloud. */
    fun convertSquawkToTask(sq: HFSquawk) {
        val org = bootstrappedOrgId ?: return
        val task = HFTask(
            id = UUID.randomUUID().toString(), orgId = org, title = sq.title, notes = sq.notes,
            planeId = sq.planeId, planeTailNumber = sq.planeTailNumber, squawkId = sq.id,
        )
        _state.update { s ->
            s.copy(tasks = listOf(task) + s.tasks, squawks = s.squawks.map { if (it.id == sq.id) it.copy(status = "convertedToTask") else it })
        }
        scope.launch { convertSquawkToTaskSync(task, sq, org, sq.status) }
    }

    /** Has the AI stand-in match the plane's manual sections into the work log's checklist; answers how many are new. */
    suspend fun organizeWorkLog(workLogId: String): Int = runCatching { cloud.organizeWorkLog(workLogId) }.getOrElse { e ->
        _state.update { it.copy(writeError = humanize(e, t("Couldn't organize that work log."))) }
        0
    }

    /** Ticks or unticks a manual section on a work log's checklist. */
    suspend fun setWorkLogChecklistItem(workLogId: String, refId: String, done: Boolean) {
        runCatching { cloud.setWorkLogChecklistItem(workLogId, refId, done) }
            .onFailure { e -> _state.update { it.copy(writeError = humanize(e, t("That change couldn't be saved."))) } }
    }

    /** Links a work log to a manual section: its reference, pages, title, manual and code. */
    suspend fun linkWorkLogToReference(workLogId: String, hit: ManualSearchHit) {
        val org = bootstrappedOrgId ?: return
        cloud.linkWorkLogToReference(workLogId, Patch(hit.id, hit.pageStart, hit.pageEnd, hit.title, hit.sourceManualName, hit.referenceCode))
        _state.update { s ->
            s.copy(workLogs = s.workLogs.map {
                if (it.id != workLogId) it else it.copy(
                    referenceId = hit.id, manualPageStart = hit.pageStart, manualPageEnd = hit.pageEnd,
                    referenceTitle = hit.title, manualSourceName = hit.sourceManualName, referenceCode = hit.referenceCode,
                )
            })
        }
        runCatching { cloud.emitOrgEvent(org, deviceId) }
    }

    fun removeEquipmentPhoto(equipmentId: String, path: String) {
        removeEquipmentPhoto(equipmentId, path, bootstrappedOrgId ?: return)
    }

    /** Assigns the org's manuals to a plane and reloads the assignments; throws when the write fails. */
    suspend fun attachManualsToPlane(planeId: String, tail: String, manualIds: List<String>) {
        val org = bootstrappedOrgId ?: error(t("No shop is open."))
        cloud.attachManualsToPlane(org, planeId, tail, manualIds, _state.value.currentUser?.accountId)
        val rows = cloud.fetchManualAssignments(org)
        _state.update { it.copy(manualAssignments = rows) }
        runCatching { cloud.emitOrgEvent(org, deviceId) }
    }

    private const val KEEP_ALIVE_MS = 5 * 60_000L

    init {
        startClockKeepAlive()
    }
}
