package com.tellato.core.model

import kotlinx.serialization.Serializable

/** A maintenance item planned for a plane's visit, ticked when done (kept in hf_aircraft.scheduled_maintenance). */
@Serializable
data class HFScheduledMaintItem(
    val id: String,
    val title: String,
    val done: Boolean = false,
)
