package com.tellato.desktop.tools

import kotlinx.serialization.Serializable

/**
 * Reference entry row. [embedText] joins the non-blank fields with newlines
 * and caps the result at 1800 characters.
 */
@Serializable
internal data class RefRow(
    val id: String,
    val title: String? = null,
    val reference_code: String? = null,
    val source_manual_name: String? = null,
    val body_text: String? = null,
) {
    /**
     * All-null or all-blank rows give an empty string. The 1800 cap applies after joining, so only
     * the tail is cut.
     */
    fun embedText(): String = listOf(
        title.orEmpty(),
        reference_code.orEmpty(),
        source_manual_name.orEmpty(),
        body_text.orEmpty(),
    ).filter { it.isNotBlank() }.joinToString("\n").take(1800)
}
