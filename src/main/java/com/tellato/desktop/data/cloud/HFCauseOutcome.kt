/*
 * Maps stored outcome strings to enum constants, and any null or unrecognized string falls back to
 * UNTESTED.
 */
package com.tellato.desktop.data.cloud

enum class HFCauseOutcome(val raw: String) {
    UNTESTED("untested"), RULED_OUT("ruled_out"), CONFIRMED("confirmed");
    companion object { fun from(raw: String?) = entries.firstOrNull { it.raw == raw } ?: UNTESTED }
}
