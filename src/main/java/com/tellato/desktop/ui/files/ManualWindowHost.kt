package com.tellato.desktop.ui.files

import com.tellato.desktop.ui.parts.OutlineEntry
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the list of open manual windows. Call sites just [open] a file and [close] a window by id.
 */
object ManualWindowHost {
    private val _requests = MutableStateFlow<List<ManualWindowRequest>>(emptyList())
    val requests: StateFlow<List<ManualWindowRequest>> = _requests.asStateFlow()

    /**
     * Open (or re-jump) a manual. [appBuiltOutline] carries the app's own table of contents shown
     * beside the manual. If the manual is already open, its window is moved to [initialPage]
     * instead of opening a second one.
     */
    fun open(file: File, title: String, initialPage: Int = 0, appBuiltOutline: List<OutlineEntry> = emptyList()) {
        // update retries this lambda when writes collide, so two concurrent opens of one file
        // still give a single window.
        _requests.update { cur ->
            if (cur.any { it.file == file }) {
                // Already open: set the page and bump `jump` so the existing window navigates to it.
                cur.map { if (it.file == file) it.copy(initialPage = initialPage, jump = it.jump + 1) else it }
            } else {
                // Only a new window takes the title and outline; a re-open keeps the existing
                // ones.
                cur + ManualWindowRequest(UUID.randomUUID().toString(), file, title, initialPage, appBuiltOutline)
            }
        }
    }

    /**
     * An unknown id leaves the list unchanged.
     */
    fun close(id: String) = _requests.update { it.filterNot { w -> w.id == id } }
}
