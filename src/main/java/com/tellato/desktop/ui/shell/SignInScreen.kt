/*
 * Collects an email and a password and passes them to AuthManager.signIn in a coroutine. Progress
 * and failure are read back only from the AuthState passed in. While auth.loading is true, the
 * submit button is replaced by a spinner and further submits are ignored, and any auth.error is
 * shown above it. Pressing Done in the password field goes through the same guarded submit as the
 * button.
 */
package com.tellato.desktop.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.launch

/** Email and password sign-in; shows the AuthState error and a spinner while signing in. */
@Composable
fun SignInScreen(auth: AuthState) {
    // The field contents live only in this composition and are not cleared after a failed attempt,
    // so the user can correct them and try again.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Both the button and the Done action call this, and the loading check stops a second sign-in
    // from starting while one is in flight.
    val submit = { if (!auth.loading) scope.launch { AuthManager.signIn(email, password) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Hangar Flow", style = MaterialTheme.typography.headlineMedium)
            Text(t("Sign in to your shop"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The email keyboard uses the Next action, which moves focus on to the password field.
            OutlinedTextField(
                email, { email = it }, Modifier.fillMaxWidth(), label = { Text(t("Email")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            )
            // The password is masked, and its Done action calls submit.
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text(t("Password")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
            )
            // Whatever error text AuthState carries is shown as it is.
            auth.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The spinner takes the button's place while loading, so the button cannot be pressed
            // again until the attempt ends.
            if (auth.loading) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                Button({ submit() }, Modifier.fillMaxWidth()) { Text(t("Sign in")) }
            }
        }
    }
}
