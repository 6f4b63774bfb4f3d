package com.tellato.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Complete set of theme-dependent color roles.
 *
 * One instance exists per light/dark variant; the active one is handed to [HFColors].
 */
data class HFPalette(
    val isDark: Boolean,

    // Surfaces
    val background: Color,
    val backgroundRaised: Color,
    val backgroundAlt: Color,
    val dialogBackground: Color,
    val onSurface: Color,

    // Status
    val statusGreen: Color,
    val statusYellow: Color,
    val statusOrange: Color,
    val statusBlue: Color,
    val statusRed: Color,
    val statusPurple: Color,

    // Brand
    val brandSolid: Color,
    val brandOnSolid: Color
)
