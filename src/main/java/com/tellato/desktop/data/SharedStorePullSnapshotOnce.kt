/*
 * Loads one organization's complete data snapshot and publishes it to SharedStore in a single
 * state write. All fetches start together and are awaited, then the results are discarded if
 * SharedStore.bootstrappedOrgId no longer matches the requested org. Next it refreshes the manual
 * reference counts and reconciles the locally held active shift with this user's cloud shift,
 * saving or clearing it through ShiftPersistence. Finally it builds one copy of the current state,
 * where fresh lists are sorted and missing ones fall back to their current value.
 */
package com.tellato.desktop.data

import com.tellato.core.model.accountId
import com.tellato.desktop.i18n.t
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * One org refresh: every fetch runs in parallel, then the state is swapped
 * once.
 *
 * If the user switched orgs mid-flight, the results are dropped. Lists that
 * fail to load keep their last-good value, and a core failure is reported
 * through the state's error message.
 */
internal suspend fun pullSnapshotOnce(orgId: String) {
    // coroutineScope returns only after every async child has finished, and an exception thrown by
    // any child cancels its siblings and is rethrown from here.
    coroutineScope {
        // ---- fire everything in parallel ----
        val planesD = async { fetchPlanes(orgId) }
        val workLogsD = async { fetchWorkLogs(orgId) }
        val usersD = async { fetchUsers(orgId) }
        val manualsD = async { fetchManuals(orgId) }
        val squawksD = async { fetchSquawks(orgId) }
        val timeEntriesD = async { fetchTimeEntries(orgId) }
        val employeePayD = async { fetchEmployeePay(orgId) }
        val customersD = async { fetchCustomers(orgId) }
        val workOrdersD = async { fetchWorkOrders(orgId) }
        val invoicesD = async { fetchInvoices(orgId) }
        val billedSourceIdsD = async { fetchBilledSourceIds(orgId) }
        // runCatching turns a QuickBooks failure into a Result instead of an exception, so the
        // other fetches keep running and the failure sets quickBooksUnreachable later.
        val qboD = async { runCatching { pullQboConnection() } }
        val maintD = async { fetchMaint(orgId) }
        val billingSettingsD = async { fetchBillingSettings(orgId) }
        val orgNamesD = async { fetchOrgNames(orgId) }
        val salesTaxD = async { fetchSalesTax(orgId) }
        val partMovementsD = async { fetchPartMovements(orgId) }
        val partRequestsD = async { fetchPartRequests(orgId) }
        val partLocationsD = async { fetchPartLocations(orgId) }
        val partCostsD = async { fetchPartCosts(orgId) }
        val tasksD = async { fetchTasks(orgId) }
        val timeOffRequestsD = async { fetchTimeOffRequests(orgId) }
        val calendarEventsD = async { fetchCalendarEvents(orgId) }
        val activeShiftsD = async { fetchActiveShifts(orgId) }
        val reimbursementsD = async { fetchReimbursements(orgId) }
        val timeEntryCorrectionsD = async { fetchTimeEntryCorrections(orgId) }
        val manualAssignmentsD = async { fetchManualAssignments(orgId) }
        val equipmentD = async { fetchEquipment(orgId) }
        val equipmentMaintenanceItemsD = async { fetchEquipmentMaintenanceItems(orgId) }
        val equipmentServiceLogD = async { fetchEquipmentServiceLog(orgId) }
        val shopLocationsD = async { fetchShopLocations(orgId) }
        val equipmentCustodyD = async { fetchEquipmentCustody(orgId) }
        val refCountsD = async { fetchRefCounts(orgId) }
        // This fetch takes no orgId; its value both identifies the current user in the users list
        // and selects this user's row among the active shifts.
        val authUserIdD = async { fetchAuthUserId() }

        // ---- collect ----
        val planes = planesD.await()
        // Every fetch is already running, so awaiting them in order costs about as long as the
        // slowest one.
        val workLogs = workLogsD.await()
        val users = usersD.await()
        val manuals = manualsD.await()
        val squawks = squawksD.await()
        val timeEntries = timeEntriesD.await()
        val employeePay = employeePayD.await()
        val customers = customersD.await()
        val workOrders = workOrdersD.await()
        val invoices = invoicesD.await()
        val billedSourceIds = billedSourceIdsD.await()
        val qbo = qboD.await()
        val maint = maintD.await()
        val billingSettings = billingSettingsD.await()
        val orgNames = orgNamesD.await()
        val salesTax = salesTaxD.await()
        val partMovements = partMovementsD.await()
        val partRequests = partRequestsD.await()
        val partLocations = partLocationsD.await()
        val partCosts = partCostsD.await()
        val tasks = tasksD.await()
        val timeOffRequests = timeOffRequestsD.await()
        val calendarEvents = calendarEventsD.await()
        val activeShifts = activeShiftsD.await()
        val reimbursements = reimbursementsD.await()
        val timeEntryCorrections = timeEntryCorrectionsD.await()
        val manualAssignments = manualAssignmentsD.await()
        val equipment = equipmentD.await()
        val equipmentMaintenanceItems = equipmentMaintenanceItemsD.await()
        val equipmentServiceLog = equipmentServiceLogD.await()
        val shopLocations = shopLocationsD.await()
        val equipmentCustody = equipmentCustodyD.await()
        val refCounts = refCountsD.await()
        val authUserId = authUserIdD.await()

        // Org switched mid-flight → these rows belong to the old org; bail.
        if (SharedStore.bootstrappedOrgId != orgId) return@coroutineScope

        // ---- global + per-user ----
        if (refCounts != null) SharedStore._manualReferenceCounts.value = refCounts
        // cur is read only after the org check, and every field not refreshed below is carried
        // over from this snapshot.
        val cur = SharedStore._state.value
        // If users loaded, currentUser becomes the matching user, or null when none matches; if
        // users failed, the previous currentUser is kept.
        val me = if (users != null) users.firstOrNull { it.authUserId == authUserId } else cur.currentUser

        // Reconcile the local active shift with this user's shift in the cloud.
        if (authUserId != null && activeShifts != null) {
            // Reconciliation runs only when both the auth user id and the cloud shift list loaded;
            // otherwise the local shift is left untouched.
            val mineInCloud = activeShifts.firstOrNull { it.userId == authUserId }
            val local = SharedStore._activeShift.value
            val now = Instant.now()
            // The when covers all four outcomes of ActiveShiftRules.reconcile, which decides from
            // the local shift, the cloud shift and the current time.
            when (ActiveShiftRules.reconcile(local, mineInCloud, now)) {
                ActiveShiftRules.Reconcile.KEEP -> {
                    // KEEP changes something only when both shifts exist and the local one is not
                    // yet confirmed. It then marks the local shift cloudConfirmed and persists it.
                    // An already confirmed shift is neither rewritten nor saved again.
                    if (local != null && mineInCloud != null && !local.cloudConfirmed) {
                        val confirmed = local.copy(cloudConfirmed = true)
                        SharedStore._activeShift.value = confirmed
                        ShiftPersistence.save(confirmed)
                    }
                }
                // The shift was closed on another device, so it is removed both from memory and
                // from persisted storage.
                ActiveShiftRules.Reconcile.CLEAR_CLOSED_ELSEWHERE -> {
                    SharedStore._activeShift.value = null
                    ShiftPersistence.clear()
                }
                // REPUBLISH pushes the local shift back to the cloud. The null check means a null
                // local shift publishes nothing.
                ActiveShiftRules.Reconcile.REPUBLISH ->
                    if (local != null) SharedStore.publishMyShift(local)
                ActiveShiftRules.Reconcile.ADOPT -> {
                    // ADOPT requires reconcile to return it only when a cloud shift exists; a null
                    // mineInCloud would throw here.
                    val c = mineInCloud!!
                    // Builds a local shift from the cloud row. userId is null when no current user
                    // was matched, a blank name becomes "Tech", and an unparsable start time falls
                    // back to now. lunchTaken is true as soon as lunchIn is set.
                    val adopted = ActiveShift(
                        userId = me?.accountId,
                        userName = c.userName.ifBlank { "Tech" },
                        startedAt = ActiveShiftRules.parseInstant(c.startedAt) ?: Instant.now(),
                        lunchStartedAt = if (c.lunchIn == null) {
                            // A lunch is in progress only when lunchOut is set and lunchIn is
                            // still null. For example, out at 12:00 with no return gives
                            // lunchStartedAt 12:00, and a finished lunch gives null.
                            ActiveShiftRules.parseInstant(c.lunchOut)
                        } else null,
                        lunchMinutesAccrued = ActiveShiftRules.takenLunchMinutes(c),
                        lunchTaken = c.lunchIn != null,
                        lunchEndedAt = ActiveShiftRules.parseInstant(c.lunchIn),
                        cloudConfirmed = true
                    )
                    // The adopted shift is confirmed by construction, and it is saved so that it
                    // persists locally.
                    SharedStore._activeShift.value = adopted
                    ShiftPersistence.save(adopted)
                }
            }
        }

        // ---- apply ONCE ----
        val coreFailed = listOf(planes, workLogs, users, squawks, timeEntries).any { it == null }
        // Sorting applies only to freshly fetched lists, and fallback values are reused as they
        // are. For Result-typed fetches a success replaces the value, even with null. A successful
        // salesTax of null clears both state and rate. An org name that is blank becomes null.
        val next = cur.copy(
            planes = planes?.sortedWith(PlaneTailNumberComparator()) ?: cur.planes,
            workLogs = workLogs?.sortedWith(WorkLogUpdatedAtDescComparator()) ?: cur.workLogs,
            users = users ?: cur.users,
            manuals = manuals ?: cur.manuals,
            squawks = squawks ?: cur.squawks,
            timeEntries = timeEntries ?: cur.timeEntries,
            employeePay = employeePay ?: cur.employeePay,
            customers = customers ?: cur.customers,
            workOrders = workOrders?.sortedWith(WorkOrderNumberDescComparator()) ?: cur.workOrders,
            invoices = invoices?.sortedWith(InvoiceCreatedAtDescComparator()) ?: cur.invoices,
            billedSourceIds = billedSourceIds ?: cur.billedSourceIds,
            maintenanceItems = maint ?: cur.maintenanceItems,
            quickBooks = qbo.getOrElse { cur.quickBooks },
            quickBooksUnreachable = qbo.isFailure,
            billingSettings = billingSettings.getOrElse { cur.billingSettings },
            exportBusinessName = orgNames.fold(
                onSuccess = { it.second?.takeIf { n -> n.isNotBlank() } },
                onFailure = { cur.exportBusinessName }
            ),
            salesTaxState = salesTax.fold(
                onSuccess = { it?.state },
                onFailure = { cur.salesTaxState }
            ),
            salesTaxRateMpct = salesTax.fold(
                onSuccess = { it?.rateMpct },
                onFailure = { cur.salesTaxRateMpct }
            ),
            partMovements = partMovements ?: cur.partMovements,
            partRequests = partRequests ?: cur.partRequests,
            partLocations = partLocations?.sortedWith(PartLocationUpdatedAtDescComparator())
                ?: cur.partLocations,
            partCosts = partCosts ?: cur.partCosts,
            tasks = tasks?.sortedWith(TaskUpdatedAtDescComparator()) ?: cur.tasks,
            timeOffRequests = timeOffRequests?.sortedWith(TimeOffStartDateDescComparator())
                ?: cur.timeOffRequests,
            calendarEvents = calendarEvents?.sortedWith(CalendarEventStartDateComparator())
                ?: cur.calendarEvents,
            activeShifts = activeShifts?.sortedWith(ActiveShiftStartedAtComparator()) ?: cur.activeShifts,
            reimbursements = reimbursements?.sortedWith(ReimbursementCreatedAtDescComparator())
                ?: cur.reimbursements,
            timeEntryCorrections = timeEntryCorrections
                ?.sortedWith(TimeEntryCorrectionCreatedAtDescComparator()) ?: cur.timeEntryCorrections,
            manualAssignments = manualAssignments ?: cur.manualAssignments,
            equipment = equipment?.sortedWith(EquipmentNameComparator()) ?: cur.equipment,
            equipmentMaintenanceItems =
                equipmentMaintenanceItems ?: cur.equipmentMaintenanceItems,
            equipmentServiceLog =
                equipmentServiceLog?.sortedWith(EquipmentServiceEntryPerformedAtDescComparator())
                    ?: cur.equipmentServiceLog,
            shopLocations = shopLocations ?: cur.shopLocations,
            equipmentCustody = equipmentCustody ?: cur.equipmentCustody,
            currentUser = me,
            hasLoadedOnce = true,
            error = if (coreFailed)
                t("Some data couldn't refresh — showing what was last loaded.")
            else null
        )
        // This single write means observers never see a partly refreshed state. hasLoadedOnce is
        // set to true even when some fetches failed.
        SharedStore._state.value = next
    }
}
