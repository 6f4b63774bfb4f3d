package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

object ManualEmbeddingFiller {
    /**
     * Property names are the serialized keys as written; defaulted fields may be absent when
     * decoding.
     */
    @Serializable
    private data class Needing(
        val manual_id: String,
        val title: String? = null,
        val missing: Int = 0,
        val total: Int = 0,
    )

    /** A "catch this manual up" request. */
    @Serializable
    data class Pending(
        val orgId: String,
        val manualId: String,
        val sourceManualName: String,
        val attempts: Int = 0,
    )
}
