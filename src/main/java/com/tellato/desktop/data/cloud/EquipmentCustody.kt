package com.tellato.desktop.data.cloud

/** The failure's own message, or a generic fallback when it has none. */
private fun hfCustodyMessage(t: Throwable): String = t.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
