/*
 * Draws the contents of the CSV export button: a 16dp download icon, an 8dp gap and a translated
 * label that changes while an export is running.
 */
package com.tellato.desktop.ui.time

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors

@Composable
internal fun RowScope.ExportButtonContent(isExporting: MutableState<Boolean>) {
    Icon(Icons.Outlined.Download, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    // Reading isExporting.value here makes the label recompose when exportCsv resets the flag to
    // false in its finally block.
    Text(if (isExporting.value) t("Exporting…") else t("Export CSV"), color = HFColors.onSurface)
}
