/*
 * Holds one serializable closeout issue; isBlocker is true only when severity equals "blocker"
 * exactly, case included.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class HFCloseoutIssue(
    val severity: String = "",
    val code: String = "",
    val detail: String = "",
    val count: Int = 0,
) { val isBlocker: Boolean get() = severity == "blocker" }
