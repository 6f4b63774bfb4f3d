/*
 * Returns a handler that marks this request as the one being edited.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartRequest

fun EditRequestAction(req: HFPartRequest, editingReq: MutableState<HFPartRequest?>) =
    { setEditingReq(editingReq, req) }
