package com.tellato.desktop.ui.controlcenter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Slim row shape used when resolving plane ids for a bulk import. */
@Serializable
@SerialName("com.tellato.desktop.ui.controlcenter.resolveBulkPlaneId.<anonymous>.PlaneIdRow")
data class PlaneIdRow(val id: String)
