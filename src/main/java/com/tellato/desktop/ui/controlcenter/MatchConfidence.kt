package com.tellato.desktop.ui.controlcenter

/**
 * 匹配结果的置信度。
 */
internal enum class MatchConfidence { HIGH, MEDIUM, UNMATCHED }
