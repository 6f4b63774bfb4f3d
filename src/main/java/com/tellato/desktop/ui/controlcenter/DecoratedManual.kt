/*
 * Pairs a manual with its tail numbers and two per-plane match flags.
 */
package com.tellato.desktop.ui.controlcenter

import com.tellato.core.model.HFManual

internal data class DecoratedManual(
    val manual: HFManual,
    val currentTails: List<String>,
    val matchesThisTail: Boolean,
    val attachedToThisPlane: Boolean,
)
