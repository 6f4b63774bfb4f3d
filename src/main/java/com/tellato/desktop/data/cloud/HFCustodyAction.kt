/*
 * Pairs each custody direction with its stored string; from() maps null or unrecognized strings to
 * IN.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
enum class HFCustodyAction(val raw: String) {
    OUT("out"), IN("in");
    companion object { fun from(raw: String?) = entries.firstOrNull { it.raw == raw } ?: IN }
}
