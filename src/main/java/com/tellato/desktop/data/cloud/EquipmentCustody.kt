package com.tellato.desktop.data.cloud

/** The failure's own message, or a generic fallback when it has none. */
internal fun Throwable.hfCustodyMessage(): String = message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
