package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.addSquawkPhotos

import java.io.File

/**
 * Upload the chosen files to the squawk through the shared store. Reports failures through
 * [setUploadError] and clears the uploading flag when done.
 */
internal suspend fun uploadSquawkPhotos(
    sq: HFSquawk,
    files: List<File>,
    setUploadError: (String?) -> Unit,
    setUploading: (Boolean) -> Unit,
) {
    val r = SharedStore.addSquawkPhotos(sq.id, files)
    // Nothing landed: show the first failure; partial success: show both counts.
    when {
        // This case must come before the next, or a total failure would read "0 added · N failed".
        r.added == 0 && r.failed.isNotEmpty() ->
            setUploadError(r.failed.firstOrNull() ?: "Upload failed")
        // For example, 3 added and 2 failed shows "3 added · 2 failed". With no failures, no error
        // is set.
        r.failed.isNotEmpty() ->
            setUploadError("${r.added} added · ${r.failed.size} failed")
    }
    setUploading(false)
}
