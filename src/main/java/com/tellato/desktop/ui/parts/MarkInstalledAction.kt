/*
 * Returns a handler that clears the status error, then asks SharedStore to mark the request
 * installed; messages passed back become the new error.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFPartRequest
import com.tellato.desktop.data.SharedStore

fun MarkInstalledAction(req: HFPartRequest, statusError: MutableState<String?>) = { setStatusError(statusError, null); SharedStore.updatePartRequestStatus(req.id, "installed", StatusErrorHandler(statusError)) }
