/*
 * Label sheet sizes as column-by-row grids; perPage multiplies them, so Small's 3 by 4 gives 12.
 */
package com.tellato.desktop.ui.quickpic

enum class HFLabelSize(val label: String, val cols: Int, val rows: Int, val blurb: String) {
    Tiny("Tiny", 4, 6, "24 / page"),
    Small("Small", 3, 4, "12 / page"),
    Medium("Medium", 2, 2, "4 / page"),
    Large("Large", 1, 1, "1 / page");

    val perPage: Int get() = cols * rows
}
