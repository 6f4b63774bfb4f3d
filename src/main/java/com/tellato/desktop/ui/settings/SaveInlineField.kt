package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

private suspend fun saveInlineField(
    save: suspend (String) -> String?,
    name: MutableState<String>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // A null result means success; anything else is the message to show.
    val errMsg = save(name.getValue())
    saving.setValue(false)
    if (errMsg == null) editing.setValue(false) else error.setValue(errMsg)
}
