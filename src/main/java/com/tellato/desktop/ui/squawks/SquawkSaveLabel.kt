/*
 * Builds the save button text from the busy flag and the valid-draft count, naming the current
 * tail, and colours it green only when canSave is true.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.tellato.desktop.ui.theme.HFColors

@Composable
internal fun RowScope.SquawkSaveLabel(validCount: Int, canSave: Boolean, busy: MutableState<Boolean>, planeTail: MutableState<String>) {
    // A blank tail becomes the word "plane", e.g. one draft gives "Save squawk to plane".
    val tail = planeTail.value.ifBlank { "plane" }
    val label = when {
        // Checked first, so the count is ignored while saving.
        busy.value -> "Saving…"
        validCount == 0 -> "Save"
        validCount == 1 -> "Save squawk to $tail"
        else -> "Save squawk list ($validCount) to $tail"
    }
    Text(
        label,
        color = if (canSave) HFColors.statusGreen else HFColors.onSurfaceMuted,
        fontWeight = FontWeight.Bold,
    )
}
