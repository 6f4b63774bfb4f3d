/*
 * Returns a handler that sets trackingFor to the shipment prefill built from this request.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartRequest

fun ShowTrackingAction(req: HFPartRequest, trackingFor: MutableState<ShipmentPrefill?>) =
    { setTrackingFor(trackingFor, trackingPrefill(req)) }
