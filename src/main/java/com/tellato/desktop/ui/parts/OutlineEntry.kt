/*
 * Describes one outline row by its label, nesting depth and optional page.
 */
package com.tellato.desktop.ui.parts

data class OutlineEntry(
    val label: String,
    val page: Int?,
    val depth: Int,
)
