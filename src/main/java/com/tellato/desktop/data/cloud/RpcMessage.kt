package com.tellato.desktop.data.cloud

import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.exceptions.RestException

/**
 * Extracts the plain server message from a failure. For a [RestException] this reads its
 * `.error` (the server's own sentence); otherwise, or when that is null, it falls back to
 * [hfSafeMessage]. Null when the result is missing or empty after trimming.
 */
internal fun rpcMessage(t: Throwable): String? =
    ((t as? RestException)?.error ?: hfSafeMessage(t))?.trim()?.takeIf { it.isNotEmpty() }
