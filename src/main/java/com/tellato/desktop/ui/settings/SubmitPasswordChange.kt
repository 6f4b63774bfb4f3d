package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.tellato.desktop.data.AuthManager

private suspend fun submitPasswordChange(
    newPassword: MutableState<String>,
    success: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    when (val r = AuthManager.updatePassword(newPassword.getValue())) {
        AuthManager.UpdateResult.Success -> {
            success.setValue(true)
            expanded.setValue(false)
            // Both fields are emptied only on success; after an error they keep their text.
            newPassword.setValue("")
            confirmPassword.setValue("")
        }
        is AuthManager.UpdateResult.Error -> error.setValue(r.message)
    }
    // Cleared on both outcomes so the form can be submitted again.
    saving.setValue(false)
}
