/*
 * Holds one row's fields with its page number; figure, item, units per assembly and effectivity
 * may be null.
 */
package com.tellato.desktop.data.cloud

data class IpcRow(
    val pageNumber: Int,
    val figure: String?,
    val item: String?,
    val partNumber: String,
    val description: String,
    val unitsPerAssy: String?,
    val effectivity: String?,
    val isEquipmentCode: Boolean,
    val surroundingText: String,
)
