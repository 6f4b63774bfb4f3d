package com.tellato.desktop.data.cloud

/** A matched reference: its id, optional page range, title and source manual name. */
internal data class RefMatch(
    val id: String,
    val pageStart: Int?,
    val pageEnd: Int?,
    val title: String?,
    val sourceManualName: String?,
)
