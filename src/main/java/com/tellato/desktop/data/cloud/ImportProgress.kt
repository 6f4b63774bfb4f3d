/*
 * Holds one progress snapshot: phase name, current and total counts, and a message.
 */
package com.tellato.desktop.data.cloud

data class ImportProgress(
    val phase: String,
    val current: Int,
    val total: Int,
    val message: String,
)
