package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import io.github.jan.supabase.auth.auth

/** Supabase auth user id, or null when not signed in or on error. */
suspend fun fetchAuthUserId(): String? = runCatching {
    // Getting the client is inside runCatching, so a failure there also yields null.
    SupabaseClientProvider.client.auth.currentUserOrNull()?.id
}.getOrNull()
