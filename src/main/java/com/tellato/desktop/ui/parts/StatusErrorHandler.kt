/*
 * Turns a status-error state into a callback that stores each message it receives.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.runtime.MutableState

fun StatusErrorHandler(statusError: MutableState<String?>) = { message: String -> setStatusError(statusError, message) }
