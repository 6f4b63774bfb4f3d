package com.tellato.desktop.ui.controlcenter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps encoded data independent of this class's Kotlin name and package.
 */
@Serializable
@SerialName("com.tellato.desktop.ui.controlcenter.resolvePlaneId.<anonymous>.PlaneIdRow")
private data class PlaneIdRow(val id: String)
