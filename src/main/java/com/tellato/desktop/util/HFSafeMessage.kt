package com.tellato.desktop.util

import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException

/**
 * The sentence a user may see for [t]: the server's own message for a refused request, without the
 * URL and headers that the client appends to it; null when there is none.
 */
fun hfSafeMessage(t: Throwable): String? = when (t) {
    is AuthRestException -> t.errorDescription
    is RestException -> t.error
    is HttpRequestException -> "Couldn't reach the server. Check the connection and try again."
    else -> t.message?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
}?.takeIf { it.isNotBlank() }

@JvmName("hfSafeMessageOf")
fun Throwable.hfSafeMessage(): String? = hfSafeMessage(this)
