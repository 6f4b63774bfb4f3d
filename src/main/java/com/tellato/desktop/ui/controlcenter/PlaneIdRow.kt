package com.tellato.desktop.ui.controlcenter

import kotlinx.serialization.Serializable

/**
 * Serializable row holding only an id; private, so usable just within this file.
 */
@Serializable private data class PlaneIdRow(val id: String)
