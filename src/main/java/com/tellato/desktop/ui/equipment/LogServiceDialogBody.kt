/*
 * Renders the body of a dialog that logs a service or calibration for one piece of equipment,
 * binding the date, hour-meter and notes fields to state holders owned by the caller. Submitting
 * sets the saving flag, clears any earlier error and launches a coroutine that calls
 * SharedStore.logEquipmentService. Success dismisses the dialog; an error shows its message and
 * turns saving off so the form can be retried.
 */
package com.tellato.desktop.ui.equipment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import com.tellato.core.model.HFEquipment
import com.tellato.core.model.HFEquipmentMaintenanceItem
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.logEquipmentService
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.util.HFNum
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

@Composable
internal fun ColumnScope.LogServiceDialogBody(
    item: HFEquipmentMaintenanceItem?,
    equipment: HFEquipment,
    scope: CoroutineScope,
    performedAt: MutableState<TextFieldValue>,
    hours: MutableState<TextFieldValue>,
    notes: MutableState<TextFieldValue>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // With a null item no caption is shown, and the log is sent with a null itemId.
    if (item != null) {
        Text(
            if (item.itemKind == "calibration") t("Records a calibration and resets the cal-due clock.")
            else t("Records a service and resets the due clock."),
            color = HFColors.onSurfaceMuted,
            fontSize = 11.sp,
        )
    }
    // Today's date is only the placeholder, so the user must still type a date before submitting.
    LabeledField(t("DATE (YYYY-MM-DD)")) { PlainTextField(performedAt.value, { performedAt.value = it }, LocalDate.now().toString()) }
    LabeledField(t("HOUR METER AT SERVICE")) { PlainTextField(hours.value, { hours.value = it }, t("Optional")) }
    LabeledField(t("NOTES")) {
        PlainTextField(notes.value, { notes.value = it }, t("What was done, parts used, cal cert #…"), false)
    }
    error.value?.let { Text(it, color = HFColors.statusRed, fontSize = 11.sp) }

    // The date is trimmed before the check, so "   " counts as blank and keeps the button
    // disabled, and the button also stays off while a save is running.
    val canSubmit = performedAt.value.text.trim().isNotBlank() && !saving.value
    val submit = {
        saving.value = true; error.value = null
        scope.launch {
            // Only the date is trimmed; hours go through HFNum.parseQty and the notes are sent as
            // typed.
            when (val r = SharedStore.logEquipmentService(
                equipmentId = equipment.id,
                itemId = item?.id,
                performedAt = performedAt.value.text.trim(),
                hours = HFNum.parseQty(hours.value.text),
                notes = notes.value.text,
            )) {
                is SharedStore.CreateResult.Success -> onDismiss()
                is SharedStore.CreateResult.Error -> { error.value = r.message; saving.value = false }
            }
        }
        Unit
    }
    DialogActions(saving.value, "Log", canSubmit, onDismiss, submit)
}
