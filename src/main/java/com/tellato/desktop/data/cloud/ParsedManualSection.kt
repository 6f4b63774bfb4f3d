/*
 * Holds one section taken from a parsed manual: reference code, title, body text, an optional page
 * range, and tag, code and IpcRow lists that default to empty.
 */
package com.tellato.desktop.data.cloud

data class ParsedManualSection(
    val referenceCode: String,
    val title: String,
    val bodyText: String,
    val pageStart: Int?,
    val pageEnd: Int?,
    val inspectionKind: String? = null,
    val ataCodes: List<String> = emptyList(),
    val partNumbers: List<String> = emptyList(),
    val systemTags: List<String> = emptyList(),
    val ipcRows: List<IpcRow> = emptyList()
)
