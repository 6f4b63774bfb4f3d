package com.tellato.desktop.ui.squawks

import java.io.File

/**
 * Fields of a squawk that is still being composed.
 * Photos are held as local [File]s.
 */
data class SquawkDraftEntry(
    val title: String = "",
    val notes: String = "",
    val partNeeded: String = "",
    val photos: List<File> = emptyList(),
)
