/*
 * Shows the app's main window and, beside it, one extra window for each open manual request. The
 * window watches AuthManager's state. When its content first appears it asks AuthManager to
 * restore the saved session, and each later state change redraws the surface as either the sign-in
 * screen or the shell. Key presses reach Navigation only while a user is signed in.
 */
package com.tellato.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.ui.files.ManualWindow
import com.tellato.desktop.ui.files.ManualWindowHost
import com.tellato.desktop.ui.shell.AppShell
import com.tellato.desktop.ui.shell.Navigation
import com.tellato.desktop.ui.shell.SignInScreen
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.theme.TellaToDesktopTheme

/** The app window: the sign-in screen until a user is signed in, then the shell; beside it, the open manuals. */
@Composable
fun ApplicationScope.Main() {
    // The && stops early while signed out, so Navigation.onKey is never called and the key press
    // is not consumed.
    Window(
        onCloseRequest = ::exitApplication,
        title = "Hangar Flow",
        state = rememberWindowState(width = 1280.dp, height = 820.dp),
        onKeyEvent = { AuthManager.state.value.isSignedIn && Navigation.onKey(it) },
    ) {
        TellaToDesktopTheme {
            val auth by AuthManager.state.collectAsState()
            // LaunchedEffect(Unit) runs once when this content enters the composition, not on
            // every redraw, so the session is restored once per window.
            LaunchedEffect(Unit) { AuthManager.restore() }
            Surface(Modifier.fillMaxSize(), color = HFColors.background) {
                if (auth.isSignedIn) AppShell(auth) else SignInScreen(auth)
            }
        }
    }
    val manualWindows by ManualWindowHost.requests.collectAsState()
    // key(request.id) ties each manual window's state to its request id, so closing one window
    // doesn't shift its state onto another request.
    for (request in manualWindows) key(request.id) { ManualWindow(request) { ManualWindowHost.close(request.id) } }
}
