package com.tellato.desktop.tools

import kotlinx.serialization.Serializable

/**
 * One figure row, round-tripped through kotlinx.serialization.
 */
@Serializable
private data class FigureRow(
    val id: String,
    val page_start: Int? = null,
    val title: String? = null,
    val reference_code: String? = null,
    val source_manual_name: String? = null,
    val body_text: String? = null,
)
