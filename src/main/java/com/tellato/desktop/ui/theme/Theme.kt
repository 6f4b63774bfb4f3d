/*
 * Resolves light or dark mode from the stored appearance setting, picks the matching palette and
 * assigns it to HFColors before building a Material 3 color scheme. The scheme mixes raw palette
 * fields with HFColors tokens, which are read only after the palette assignment. Content is then
 * wrapped with a trimmed, centered line-height text style and a palette-tinted scrollbar style.
 */
package com.tellato.desktop.ui.theme

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import com.tellato.desktop.i18n.HFLocale

/**
 * Top-level theme entry point.
 *
 * Builds a MaterialTheme whose primary/background/surface/outline/error slots follow the active
 * [HFPalette] and the HFColors semantic tokens.
 */
@Composable
fun TellaToDesktopTheme(content: @Composable () -> Unit) {
    // Both loads run on every composition of this function, before HFAppearance.mode is read
    // below.
    HFAppearance.load()
    HFLocale.load()

    // SYSTEM defers to the detected system setting, while LIGHT and DARK force the result; for
    // example, DARK yields true and selects HFDarkPalette.
    val isDarkResolved = when (HFAppearance.mode) {
        HFAppearance.Mode.SYSTEM -> HFAppearance.systemIsDark
        HFAppearance.Mode.LIGHT -> false
        HFAppearance.Mode.DARK -> true
    }
    val palette = if (isDarkResolved) HFDarkPalette else HFLightPalette
    // Set during composition so that HFColors getters used below and by content match the chosen
    // variant.
    HFColors.palette = palette

    // Keyed on palette alone, which is safe because palette and isDarkResolved always change
    // together.
    val colorScheme = remember(palette) {
        val base = if (isDarkResolved) darkColorScheme() else lightColorScheme()
        // Only the listed slots are overridden; every other Material slot keeps the base scheme's
        // default.
        base.copy(
            primary = palette.brandSolid,
            onPrimary = palette.brandOnSolid,
            background = palette.background,
            onBackground = palette.onSurface,
            surface = HFColors.surface,
            onSurface = palette.onSurface,
            surfaceVariant = HFColors.surfaceElevated,
            onSurfaceVariant = HFColors.onSurfaceMuted,
            error = palette.statusRed,
            outline = HFColors.outlineSubtle,
            outlineVariant = HFColors.outlineStrong
        )
    }
    MaterialTheme(colorScheme = colorScheme) {
        CompositionLocalProvider(
            // Trim the extra space above and below each line and center the text
            // inside its line box.
            LocalTextStyle provides LocalTextStyle.current.merge(
                TextStyle(
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both
                    )
                )
            ),
            // Low-contrast scrollbar thumb that follows the active palette.
            LocalScrollbarStyle provides ScrollbarStyle(
                minimalHeight = 28.dp,
                thickness = 8.dp,
                shape = RoundedCornerShape(4.dp),
                hoverDurationMillis = 180,
                unhoverColor = HFColors.fill(0.14f),
                hoverColor = HFColors.fill(0.30f),
            )
        ) {
            // Content sees the scheme and both provided locals.
            content()
        }
    }
}
