/*
 * Small setters that each write one value into a MutableState owned by a screen, plus
 * trackingPrefill, which builds a ShipmentPrefill from a part request. It joins the request's
 * non-blank title and requested part with " · ", so a blank title leaves just the part. Setting
 * trackingFor to a prefill opens ShipmentForm in PartsRoomScreen.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartRequest

// The state setters that the Need-to-order handlers call.

fun setEditingReq(editingReq: MutableState<HFPartRequest?>, req: HFPartRequest) { editingReq.value = req }

fun setStatusError(statusError: MutableState<String?>, message: String?) { statusError.value = message }

fun setSelectMode(selectMode: MutableState<Boolean>, on: Boolean) { selectMode.value = on }

fun setSelectedIds(selectedIds: MutableState<Set<String>>, ids: Set<String>) { selectedIds.value = ids }

fun getSelectedIds(selectedIds: MutableState<Set<String>>): Set<String> = selectedIds.value

fun setConfirmBulkDelete(confirmBulkDelete: MutableState<Boolean>, open: Boolean) { confirmBulkDelete.value = open }

fun setTrackingFor(trackingFor: MutableState<ShipmentPrefill?>, prefill: ShipmentPrefill) { trackingFor.value = prefill }

/** An inbound shipment of the request's part, linked to the request and its plane. */
fun trackingPrefill(req: HFPartRequest) = ShipmentPrefill(
    description = listOf(req.title, req.requestedPart).filter { it.isNotBlank() }.joinToString(" · "),
    partRequestId = req.id,
    planeId = req.planeId,
)
