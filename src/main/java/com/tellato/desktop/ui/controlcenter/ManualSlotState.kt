/*
 * Immutable record of a slot's kind, label, revision label, import progress and completion flag.
 */
package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.data.cloud.ImportProgress

/**
 * Only kind and label are required; a new slot starts with an empty revision label, null progress
 * and done false.
 */
internal data class ManualSlotState(
    val kind: String,
    val label: String,
    val revisionLabel: String = "",
    val progress: ImportProgress? = null,
    val done: Boolean = false,
)
