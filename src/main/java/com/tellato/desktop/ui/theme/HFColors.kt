package com.tellato.desktop.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Global color accessor backed by the active [HFPalette] (dark or light).
 * Solid tokens come straight from the palette; translucent tokens are derived
 * from `onSurface` at a given opacity, adjusted for the light ground.
 */
object HFColors {

    /** Active palette; only this module may replace it. */
    var palette by mutableStateOf(HFDarkPalette)
        /**
         * Because this is Compose state, replacing the palette recomposes every composable that
         * reads an HFColors token.
         */
        internal set

    val isDark: Boolean get() = palette.isDark

    // Translucent INK family. Dark = onSurface at the given opacity.
    // Light = the opacity is pushed 22% of the way toward full ink.
    fun ink(opacity: Float): Color = palette.onSurface.copy(
        alpha = if (palette.isDark) opacity else (opacity + (1f - opacity) * 0.22f).coerceAtMost(1f),
    )

    // Translucent FILL family: surfaces / hover. Light = opacity raised, capped at 0.9.
    fun fill(opacity: Float): Color = palette.onSurface.copy(
        alpha = if (palette.isDark) opacity else (opacity * 1.35f).coerceAtMost(0.9f),
    )

    // Translucent STROKE family. Light = opacity raised, capped at 0.9.
    fun stroke(opacity: Float): Color = palette.onSurface.copy(
        alpha = if (palette.isDark) opacity else (opacity * 2.1f).coerceAtMost(0.9f),
    )

    /**
     * Hue-preserving accent normalization for the LIGHT ground. Dark mode returns the
     * color unchanged. In Light, a color whose relative luminance exceeds a fixed
     * target is darkened to that target by scaling its linear channels uniformly
     * (hue kept); dimmer colors pass untouched.
     */
    fun accent(dark: Color): Color {
        // sRGB -> linear channel value.
        fun lin(c: Float): Float =
            if (c <= 0.03928f) c / 12.92f else Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()

        // Linear -> sRGB channel value.
        fun srgb(c: Float): Float =
            if (c <= 0.00304f) c * 12.92f else 1.055f * Math.pow(c.toDouble(), 1.0 / 2.4).toFloat() - 0.055f

        if (palette.isDark) return dark
        val r = lin(dark.red)
        val g = lin(dark.green)
        val b = lin(dark.blue)
        val lum = 0.2126f * r + 0.7152f * g + 0.0722f * b // Rec.709 (linear luminance weights)
        // A color whose linear luminance is above this value is scaled down to exactly this value.
        val target = 0.17826086f
        if (lum <= target) return dark // dimmer than the target → untouched
        // lum > target here, so k < 1 and lum is never zero. The same factor on every linear
        // channel keeps the channel ratios. Example: white has lum 1, k ≈ 0.178, and each channel
        // comes out ≈ 0.459.
        val k = target / lum            // darken to the target, hue preserved
        // Alpha passes through unchanged.
        return Color(srgb(r * k), srgb(g * k), srgb(b * k), dark.alpha)
    }

    // ── Surfaces (solid) ────────────────────────────────────────────────────────
    val background: Color get() = palette.background

    val backgroundRaised: Color get() = palette.backgroundRaised

    val backgroundAlt: Color get() = palette.backgroundAlt

    val dialogBackground: Color get() = palette.dialogBackground

    /**
     * The translucent surface tokens form a rising ladder:
     * surface < surfaceElevated < surfaceHover < surfaceSelected.
     */
    val surface: Color get() = fill(0.055f)

    /**
     * In light mode, 0.055/0.08/0.11/0.15 × 1.35 gives ≈ 0.074/0.108/0.149/0.203. None of these
     * reaches the 0.9 cap, so the ladder order holds.
     */
    val surfaceElevated: Color get() = fill(0.08f)

    val surfaceHover: Color get() = fill(0.11f)

    val surfaceSelected: Color get() = fill(0.15f)

    /** The wrapper surface for a bordered row list or a form; same opacity as [surface]. */
    val cardBackground: Color get() = fill(0.055f)

    // ── Ink ─────────────────────────────────────────────────────────────────────
    val onSurface: Color get() = palette.onSurface

    /**
     * In light mode: 0.68 + 0.32 × 0.22 = 0.7504.
     */
    val onSurfaceSecondary: Color get() = ink(0.68f)

    /**
     * In light mode: 0.48 + 0.52 × 0.22 = 0.5944.
     */
    val onSurfaceMuted: Color get() = ink(0.48f)

    /**
     * In light mode: 0.30 + 0.70 × 0.22 = 0.454.
     */
    val onSurfaceFaint: Color get() = ink(0.30f)

    // ── Lines (solid color, alpha-adapted) ──────────────────────────────────────
    val outlineSubtle: Color get() = stroke(0.11f)

    /**
     * In light mode: 0.24 × 2.1 = 0.504, and outlineSubtle is 0.11 × 2.1 = 0.231.
     */
    val outlineStrong: Color get() = stroke(0.24f)

    // ── Brand ───────────────────────────────────────────────────────────────────
    val brandWhite: Color get() = palette.brandSolid // Dark: #FFFFFF → Light: #111827

    val brandInk: Color get() = palette.brandOnSolid // Dark: #000000 → Light: #FFFFFF

    // ── Status (per-mode) ───────────────────────────────────────────────────────
    val statusGreen: Color get() = palette.statusGreen

    val statusYellow: Color get() = palette.statusYellow

    val statusOrange: Color get() = palette.statusOrange

    val statusBlue: Color get() = palette.statusBlue

    val statusRed: Color get() = palette.statusRed

    val statusPurple: Color get() = palette.statusPurple

    /**
     * Cyan and indigo have no palette entries of their own and are the same color as statusBlue in
     * both modes.
     */
    val statusCyan: Color get() = palette.statusBlue

    val statusIndigo: Color get() = palette.statusBlue

    // ── Fixed colors (same in both modes) ───────────────────────────────────────
    /** The scrim behind a modal. Pair with [onScrim]. */
    val scrim: Color get() = Color(0xFF000000)

    /** Content drawn on [scrim]. */
    val onScrim: Color get() = Color(0xFFFFFFFF)

    /** Content drawn ON a bold accent button: white in both modes. */
    val onAccent: Color get() = Color(0xFFFFFFFF)

    /** The "active / editing" highlight. */
    val accentYellow: Color get() = Color(0xFFFFE066)

    /** Content drawn ON a bright accent fill ([accentYellow]). */
    val onBright: Color get() = Color(0xFF000000)
}
