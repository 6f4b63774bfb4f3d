package com.tellato.desktop.ui.maintenance

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.model.HFMaintenanceDue
import kotlinx.coroutines.CoroutineScope

/** Signs off the given due. */
internal fun signOffDue(
    due: HFMaintenanceDue,
    scope: CoroutineScope,
    isError: MutableState<Boolean>,
    msg: MutableState<String>,
): () -> Unit = {
    signDue(scope, isError, msg, due)
}
