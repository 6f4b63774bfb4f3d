package com.tellato.desktop.ui.files

import com.tellato.desktop.ui.parts.OutlineEntry
import java.io.File

/** A request to open a manual in its own window. */
data class ManualWindowRequest(
    val id: String,
    val file: File,
    val title: String,
    val initialPage: Int,
    /** An app-built table of contents for this manual. Empty = none. */
    val appBuiltOutline: List<OutlineEntry> = emptyList(),
    /** Bumped each time an already open window is asked to go to [initialPage] again. */
    val jump: Int = 0,
)
