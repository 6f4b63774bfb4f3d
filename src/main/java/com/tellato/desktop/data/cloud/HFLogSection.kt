/*
 * Pairs each stored section string, such as engine2, with a display label, covering up to three
 * engines and two propellers.
 */
package com.tellato.desktop.data.cloud

/**
 * Sections of an aircraft's records.
 */
enum class HFLogSection(val raw: String, val label: String) {
    AIRFRAME("airframe", "Airframe"),
    ENGINE1("engine1", "Engine 1"),
    ENGINE2("engine2", "Engine 2"),
    ENGINE3("engine3", "Engine 3"),
    PROP1("prop1", "Propeller 1"),
    PROP2("prop2", "Propeller 2"),
    APU("apu", "APU");
    companion object {
        /**
         * Null or unknown strings resolve to AIRFRAME rather than failing.
         */
        fun from(raw: String?): HFLogSection = entries.firstOrNull { it.raw == raw } ?: AIRFRAME
    }
}
