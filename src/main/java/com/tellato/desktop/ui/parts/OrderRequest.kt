/*
 * Holds the fields of a part order request; the need-by date, plane, tail and assigned tech may be
 * null.
 */
package com.tellato.desktop.ui.parts

internal data class OrderRequest(
    val title: String,
    val requestedPart: String,
    val quantity: Int,
    val needByDate: String?,
    val urgency: String,
    val planeId: String?,
    val planeTail: String?,
    val assignedTechUserId: String?,
    val notes: String,
)
