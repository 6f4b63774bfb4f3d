/*
 * Holds one parsed work-log row: title and category are non-null, the completion flag defaults to
 * false, and item number, inspection kind and checklist items default to null or empty.
 */
package com.tellato.desktop.data.cloud

data class ParsedWorkLogRow(
    val rowNumber: Int?,
    val categoryCode: String?,
    val priority: String?,
    val title: String,
    val referenceCode: String?,
    val category: String,
    /** Task marked complete in the source export. */
    val isComplete: Boolean = false,
    val sourceItemNumber: String? = null,
    val inspectionKind: String? = null,
    val checklistItems: List<WorkCardParser.ParsedItem> = emptyList()
)
