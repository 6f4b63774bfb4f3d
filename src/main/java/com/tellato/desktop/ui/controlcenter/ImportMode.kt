/*
 * Names two import modes: one for due lists, one for work cards.
 */
package com.tellato.desktop.ui.controlcenter

internal enum class ImportMode {
    DueList,
    WorkCard,
}
