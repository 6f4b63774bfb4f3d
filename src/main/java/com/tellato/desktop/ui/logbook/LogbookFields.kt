package com.tellato.desktop.ui.logbook

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFLogEntryType
import com.tellato.desktop.data.cloud.HFLogSection
import com.tellato.desktop.data.cloud.HFLogbookEntry
import com.tellato.desktop.data.cloud.LogbookCloud
import com.tellato.desktop.data.cloud.hfParseLogHours
import com.tellato.desktop.i18n.t
import com.tellato.desktop.util.HFDateFormat

/**
 * The entry as the composer's fields stand. Hours that don't parse are left out; the finding and
 * the owner's discrepancy list belong to inspections only.
 */
internal fun current(
    entry: HFLogbookEntry,
    section: MutableState<HFLogSection>, type: MutableState<HFLogEntryType>,
    date: MutableState<String>, workOrderId: MutableState<String>,
    totalTime: MutableState<String>, tach: MutableState<String>, hobbs: MutableState<String>,
    customLabel: MutableState<String>, performedBy: MutableState<String>,
    discrepancy: MutableState<String>, body: MutableState<String>,
    airworthy: MutableState<Boolean>, ownerDiscrepancies: MutableState<String>,
    sourceIds: MutableState<List<String>>, draftedByAI: MutableState<Boolean>,
): HFLogbookEntry {
    val inspection = type.value.needsAirworthinessFinding
    return entry.copy(
        logSection = section.value,
        entryType = type.value,
        customTypeLabel = customLabel.value.takeIf { type.value.isCustom },
        entryDate = date.value,
        workOrderId = workOrderId.value.trim().ifEmpty { null },
        aircraftTotalTime = hfParseLogHours(totalTime.value),
        tachTime = hfParseLogHours(tach.value),
        hobbsTime = hfParseLogHours(hobbs.value),
        performedByName = performedBy.value,
        reportedDiscrepancy = discrepancy.value,
        body = body.value,
        isAirworthy = airworthy.value.takeIf { inspection },
        discrepancies = ownerDiscrepancies.value.takeIf { inspection },
        sourceWorkLogIds = sourceIds.value,
        draftedByAI = draftedByAI.value,
    )
}

/** Saves [entry] dated by the date field; null when saved, else the message to show. */
internal suspend fun save(date: MutableState<String>, orgId: String, actorId: String, actorName: String, entry: HFLogbookEntry): String? {
    val day = HFDateFormat.parseUserDateToIso(date.value) ?: return t("Enter the date as MM/DD/YYYY.")
    return LogbookCloud.save(orgId, entry.copy(entryDate = day), actorId, actorName)
}
