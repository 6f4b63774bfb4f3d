package com.tellato.desktop.data.cloud

import com.tellato.desktop.util.hfSafeMessage

/** The failure's message without the request's URL and headers, or a generic fallback when it has none. */
internal fun Throwable.hfCustodyMessage(): String = hfSafeMessage() ?: "Something went wrong. Try again."
