/*
 * A serializable suggested reference whose nullable fields combine into two display strings.
 */
package com.tellato.desktop.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class HFLogSuggestedReference(
    val reference_code: String? = null,
    val title: String? = null,
    val manual: String? = null,
    val page: Int? = null,
) {
    /**
     * Null or blank parts are skipped, so with neither present the label is empty.
     */
    val label: String
        get() = listOfNotNull(reference_code, title)
            .filter { it.isNotBlank() }
            .joinToString(" — ")

    /**
     * Page 12 with no manual yields "p. 12".
     */
    val source: String
        get() = listOfNotNull(manual, page?.let { "p. $it" })
            .filter { it.isNotBlank() }
            .joinToString(" · ")
}
