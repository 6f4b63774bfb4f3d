/*
 * Pairs each urgency with a raw string, a display label and a theme color; for example, Routine's
 * raw value is "normal".
 */
package com.tellato.desktop.ui.parts

import androidx.compose.ui.graphics.Color
import com.tellato.desktop.ui.theme.HFColors

internal enum class OrderUrgency(
    val raw: String,
    val label: String,
    val color: Color,
) {
    AOG("urgentAOG", "AOG", HFColors.statusRed),
    Routine("normal", "Routine", HFColors.statusBlue),
    Defer("low", "Defer", HFColors.onSurfaceMuted),
}
