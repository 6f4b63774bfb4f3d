/*
 * Sends the new email through AuthManager. On success it records the trimmed address as pending,
 * collapses the form and clears the input; otherwise it shows the error message.
 */
package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.tellato.desktop.data.AuthManager

internal suspend fun submitEmailChange(
    newEmail: MutableState<String>,
    pendingEmail: MutableState<String?>,
    expanded: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    when (val r = AuthManager.updateEmail(newEmail.value)) {
        AuthManager.UpdateResult.Success -> {
            pendingEmail.value = newEmail.value.trim()
            expanded.value = false
            newEmail.value = ""
        }
        is AuthManager.UpdateResult.Error -> error.value = r.message
    }
    // Saving clears after either outcome.
    saving.value = false
}
