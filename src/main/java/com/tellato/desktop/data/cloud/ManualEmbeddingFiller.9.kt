package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

/**
 * TextRow requires only id; its other fields default to null when missing.
 */
object ManualEmbeddingFiller {

    // Holds the id, title, reference code, source manual name and body text of a manual entry.
    @Serializable private data class TextRow(
        val id: String,
        val title: String? = null,
        val reference_code: String? = null,
        val source_manual_name: String? = null,
        val body_text: String? = null,
    )

}
