package com.tellato.core.model

/** A work log's category, stored as [raw] in hf_work_logs.category (the importers' names). */
enum class HFWorkCategory(val raw: String, val label: String) {
    General("general", "General"),
    Airframe("airframe", "Airframe"),
    Engine("engine", "Engine"),
    Propeller("propeller", "Propeller"),
    Avionics("avionics", "Avionics"),
    LandingGear("landingGear", "Landing gear"),
    Interior("interior", "Interior"),
    Inspection("inspection", "Inspection"),
    Documents("documents", "Documents");

    companion object {
        /** An unknown or missing category reads as General. */
        fun fromRaw(raw: String?): HFWorkCategory = entries.firstOrNull { it.raw == raw } ?: General
    }
}
