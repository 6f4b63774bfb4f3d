/*
 * Shows one chip per plane in a flow row; the shared tail-number state is the selection, so
 * clicking a chip writes its tail and any chip with that tail shows selected.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tellato.core.model.HFPlane
import com.tellato.desktop.ui.theme.HFChip

@Composable
internal fun FlowRowScope.PlaneChips(planes: List<HFPlane>, planeTail: MutableState<String>) {
    planes.forEach { p ->
        val onClick = remember(p) { { planeTail.value = p.tailNumber } }
        HFChip(
            text = p.tailNumber,
            selected = planeTail.value == p.tailNumber,
            onClick = onClick,
        )
    }
}
