package com.tellato.desktop.ui.maintenance

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tellato.core.model.HFPlane
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.model.HFMaintenanceDue

/** Marks the plane the due belongs to as the one whose times are being set. */
internal fun selectPlaneForDue(
    due: HFMaintenanceDue,
    state: State<ShopState>,
    settingTimesFor: MutableState<HFPlane?>,
): () -> Unit = {
    settingTimesFor.value = planeFor(state.value.planes, due.tail)
}
