package com.tellato.desktop.ui.theme

import androidx.compose.ui.graphics.Color

// The two palettes [HFColors] switches between.

val HFDarkPalette = HFPalette(
    isDark = true,
    // Surfaces — black with slightly lifted steps.
    background = Color(0xFF000000),
    backgroundRaised = Color(0xFF0D0D0F),
    backgroundAlt = Color(0xFF0D0F14),
    dialogBackground = Color(0xFF141414),
    // Ink — white.
    onSurface = Color(0xFFFFFFFF),
    // Status — vivid in dark mode.
    statusGreen = Color(0xFF3FD07A),
    statusYellow = Color(0xFFFFCF4D),
    statusOrange = Color(0xFFFF9F45),
    statusBlue = Color(0xFF4C9DFF),
    statusRed = Color(0xFFFF5C52),
    statusPurple = Color(0xFFC77DFF),
    // Brand — stark black/white.
    brandSolid = Color(0xFFFFFFFF),
    brandOnSolid = Color(0xFF000000),
)

/**
 * Must set every field HFDarkPalette sets, because HFColors swaps one for the other. Status colors
 * are darker tones that stay readable on white. brandSolid and brandOnSolid are the dark pair
 * swapped, so brand content keeps contrast in both modes.
 */
val HFLightPalette = HFPalette(
    isDark = false,
    // Surfaces — white with faint cool-grey steps.
    background = Color(0xFFFFFFFF),
    backgroundRaised = Color(0xFFF3F4F6),
    backgroundAlt = Color(0xFFF4F6F8),
    dialogBackground = Color(0xFFFFFFFF),
    // Ink — deep charcoal, not pure black.
    onSurface = Color(0xFF0D1117),
    // Status — darker tones that stay readable on a white ground.
    statusGreen = Color(0xFF0F7B40),
    statusYellow = Color(0xFF8A6100),
    statusOrange = Color(0xFFB45309),
    statusBlue = Color(0xFF0F5FCE),
    statusRed = Color(0xFFC4262E),
    statusPurple = Color(0xFF7A3EB1),
    // Brand — dark solid with white content.
    brandSolid = Color(0xFF111827),
    brandOnSolid = Color(0xFFFFFFFF),
)
