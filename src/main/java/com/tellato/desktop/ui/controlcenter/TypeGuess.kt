package com.tellato.desktop.ui.controlcenter

/** A best-effort local guess at what a captured document is. */
internal data class TypeGuess(val type: DocType, val strong: Boolean)
