package com.tellato.desktop.ui.files

/** Attachment status: loading, done, or failed with an optional reason. */
internal sealed class AttachStatus {
    data object Loading : AttachStatus()
    data object Done : AttachStatus()
    /**
     * A null reason means the failure has no message to show.
     */
    data class Failed(val reason: String?) : AttachStatus()
}
