/*
 * Saves an inline-edited value through the given callback. A null reply ends editing, and any
 * other reply becomes the shown error while the field stays open.
 */
package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun saveInlineField(
    save: suspend (String) -> String?,
    name: MutableState<String>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val errMsg = save(name.value)
    saving.value = false
    if (errMsg == null) editing.value = false else error.value = errMsg
}
