package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState

/**
 * Replaces the shown status error with the failure message it receives.
 */
fun MarkReceivedErrorHandler(statusError: MutableState<String?>) = { it: String -> setStatusError(statusError, it) }
