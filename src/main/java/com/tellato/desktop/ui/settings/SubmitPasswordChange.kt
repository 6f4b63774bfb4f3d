/*
 * Sends the new password through AuthManager. On success it sets the success flag, collapses the
 * form and clears both password fields; an error shows its message instead.
 */
package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.tellato.desktop.data.AuthManager

internal suspend fun submitPasswordChange(
    newPassword: MutableState<String>,
    success: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    when (val r = AuthManager.updatePassword(newPassword.value)) {
        AuthManager.UpdateResult.Success -> {
            success.value = true
            expanded.value = false
            // Both fields are emptied, so the entered password is not left in the form state.
            newPassword.value = ""
            confirmPassword.value = ""
        }
        is AuthManager.UpdateResult.Error -> error.value = r.message
    }
    // Saving clears whichever branch ran.
    saving.value = false
}
