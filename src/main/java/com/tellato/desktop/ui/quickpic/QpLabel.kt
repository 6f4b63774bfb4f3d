package com.tellato.desktop.ui.quickpic

/** One label: the encoded token and its display name. */
internal data class QpLabel(val token: String, val name: String)
