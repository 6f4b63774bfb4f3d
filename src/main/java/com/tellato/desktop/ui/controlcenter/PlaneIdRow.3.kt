package com.tellato.desktop.ui.controlcenter

import kotlinx.serialization.Serializable

/**
 * Serializable row shape carrying only an id string.
 */
@Serializable
private data class PlaneIdRow(val id: String)
