package com.tellato.desktop.data

import com.tellato.core.model.HFCalendarEvent
import com.tellato.core.model.HFEmployeePay
import com.tellato.core.model.HFEquipment
import com.tellato.core.model.HFEquipmentMaintenanceItem
import com.tellato.core.model.HFEquipmentServiceEntry
import com.tellato.core.model.HFManual
import com.tellato.core.model.HFPartLocation
import com.tellato.core.model.HFPartMovement
import com.tellato.core.model.HFPartRequest
import com.tellato.core.model.HFPlane
import com.tellato.core.model.HFReimbursement
import com.tellato.core.model.HFSquawk
import com.tellato.core.model.HFTask
import com.tellato.core.model.HFTimeEntry
import com.tellato.core.model.HFTimeEntryCorrection
import com.tellato.core.model.HFTimeOffRequest
import com.tellato.core.model.HFUserProfile
import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.data.cloud.HFCloudSyncService
import com.tellato.desktop.data.cloud.HFEquipmentCustody
import com.tellato.desktop.data.cloud.HFShopLocation
import com.tellato.desktop.data.cloud.ManualPlaneAssignmentRow
import com.tellato.desktop.data.model.HFActiveShiftRow
import com.tellato.desktop.data.model.HFBillingSettings
import com.tellato.desktop.data.model.HFCustomer
import com.tellato.desktop.data.model.HFInvoice
import com.tellato.desktop.data.model.HFMaintenanceItem
import com.tellato.desktop.data.model.HFPartCost
import com.tellato.desktop.data.model.HFWorkOrder
import kotlinx.serialization.Serializable

/**
 * Fields with a default may be missing from serialized input and then take that default. Fields
 * without one (the first six lists, partRequests, partLocations, currentUser, loading and error)
 * must be present, or decoding fails. currentUser and error are nullable but have no default, so
 * they must still appear, even as null. A new field added without a default makes input lacking it
 * undecodable.
 */
@Serializable
data class ShopState(
    val planes: List<HFPlane>,
    val workLogs: List<HFWorkLog>,
    val users: List<HFUserProfile>,
    val manuals: List<HFManual>,
    val squawks: List<HFSquawk>,
    val timeEntries: List<HFTimeEntry>,
    val employeePay: List<HFEmployeePay> = emptyList(),
    val customers: List<HFCustomer> = emptyList(),
    val workOrders: List<HFWorkOrder> = emptyList(),
    val invoices: List<HFInvoice> = emptyList(),
    /** Source ids that have already been billed. */
    val billedSourceIds: Set<String> = emptySet(),
    val maintenanceItems: List<HFMaintenanceItem> = emptyList(),
    // QuickBooks Online connection status; null = not connected.
    val quickBooks: HFCloudSyncService.QBOConnection? = null,
    // True when QuickBooks status could not be fetched, as opposed to a
    // known "not connected" (quickBooks == null).
    val quickBooksUnreachable: Boolean = false,
    // Billing document customizations; null = defaults.
    val billingSettings: HFBillingSettings? = null,
    // Shop business name for exported documents; null = blank.
    val exportBusinessName: String? = null,
    // Per-shop sales-tax default; null = unconfigured.
    val salesTaxState: String? = null,
    val salesTaxRateMpct: Int? = null,
    val partMovements: List<HFPartMovement> = emptyList(),
    val partRequests: List<HFPartRequest>,
    val partLocations: List<HFPartLocation>,
    val partCosts: List<HFPartCost> = emptyList(),
    val tasks: List<HFTask> = emptyList(),
    val timeOffRequests: List<HFTimeOffRequest> = emptyList(),
    val calendarEvents: List<HFCalendarEvent> = emptyList(),
    val activeShifts: List<HFActiveShiftRow> = emptyList(),
    // Receipt reimbursements.
    val reimbursements: List<HFReimbursement> = emptyList(),
    val timeEntryCorrections: List<HFTimeEntryCorrection> = emptyList(),
    val manualAssignments: List<ManualPlaneAssignmentRow> = emptyList(),
    // Shop equipment, its maintenance items and service history.
    val equipment: List<HFEquipment> = emptyList(),
    val equipmentMaintenanceItems: List<HFEquipmentMaintenanceItem> = emptyList(),
    val equipmentServiceLog: List<HFEquipmentServiceEntry> = emptyList(),
    // Named physical tool spots, and the current holder per tool keyed by tool id.
    val shopLocations: List<HFShopLocation> = emptyList(),
    val equipmentCustody: Map<String, HFEquipmentCustody> = emptyMap(),
    val currentUser: HFUserProfile?,
    val loading: Boolean,
    val error: String?,
    // The org this snapshot is of; null before the first sign-in.
    val currentOrgId: String? = null,
    // True once a pull has come back.
    val hasLoadedOnce: Boolean = false,
    // Sync trouble shown until it clears, e.g. while the live connection retries.
    val statusMessage: String? = null,
    // A write that didn't reach the cloud and was taken back.
    val writeError: String? = null,
    // Same, for a squawk change, shown on the squawk sheet.
    val squawkError: String? = null,
) {
    companion object {
        /**
         * Passes only the parameters that have no default, so every other field keeps its declared
         * default. The result has empty collections, no QuickBooks connection, not unreachable, no
         * signed-in user, not loading and no error. A new required field must be added here too,
         * or this stops compiling.
         */
        fun empty(): ShopState = ShopState(
            planes = emptyList(),
            workLogs = emptyList(),
            users = emptyList(),
            manuals = emptyList(),
            squawks = emptyList(),
            timeEntries = emptyList(),
            partRequests = emptyList(),
            partLocations = emptyList(),
            currentUser = null,
            loading = false,
            error = null,
        )
    }
}
