package com.tellato.desktop.ui.controlcenter

/**
 * How confidently a file was matched to a plane.
 */
internal enum class MatchConfidence { HIGH, MEDIUM, UNMATCHED }
