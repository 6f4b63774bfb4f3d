package com.tellato.desktop.ui.squawks

import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.removeSquawkPhoto

/**
 * Remove a photo from the squawk through the shared store. On failure the error is reported and the
 * confirm prompt stays open; on success the prompt closes, along with the lightbox if it shows that photo.
 */
internal suspend fun removeSquawkPhoto(
    sq: HFSquawk,
    path: String,
    setRemoveError: (String?) -> Unit,
    setConfirmDelete: (String?) -> Unit,
    lightboxPath: () -> String?,
    setLightboxPath: (String?) -> Unit,
) {
    // A non-null result is the failure message; null means the photo was removed.
    val err = SharedStore.removeSquawkPhoto(sq.id, path)
    if (err != null) setRemoveError(err)
    else {
        setConfirmDelete(null)
        // Reading through the lambda means the check uses the photo the lightbox shows now.
        if (lightboxPath() == path) setLightboxPath(null)
    }
}
