package com.tellato.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.tellato.desktop.data.AuthManager

private suspend fun submitEmailChange(
    newEmail: MutableState<String>,
    pendingEmail: MutableState<String?>,
    expanded: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    when (val r = AuthManager.updateEmail(newEmail.getValue())) {
        AuthManager.UpdateResult.Success -> {
            // The field is read before it is cleared below, and the stored pending value is
            // trimmed while the untrimmed text was sent.
            pendingEmail.setValue(newEmail.getValue().trim())
            expanded.setValue(false)
            newEmail.setValue("")
        }
        is AuthManager.UpdateResult.Error -> error.setValue(r.message)
    }
    // Runs on both outcomes.
    saving.setValue(false)
}
