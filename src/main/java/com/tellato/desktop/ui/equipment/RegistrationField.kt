/*
 * Composable text input that writes each edit, including cursor and selection, back into the
 * caller-held registration state, with a placeholder translated through t.
 */
package com.tellato.desktop.ui.equipment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.tellato.desktop.i18n.t

@Composable
internal fun RegistrationField(registration: MutableState<TextFieldValue>) {
    PlainTextField(value = registration.value, onValueChange = { registration.value = it }, placeholder = t("Optional"))
}
