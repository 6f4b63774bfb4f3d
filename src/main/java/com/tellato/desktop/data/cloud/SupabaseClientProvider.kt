package com.tellato.desktop.data.cloud

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage

/**
 * The one Supabase client of the app, for the project named by the SUPABASE_URL and
 * SUPABASE_ANON_KEY environment settings. The signed-in session is kept between launches.
 */
object SupabaseClientProvider {
    val client: SupabaseClient by lazy {
        createSupabaseClient(setting("SUPABASE_URL"), setting("SUPABASE_ANON_KEY")) {
            install(Postgrest)
            install(Auth)
            install(Storage)
            install(Functions)
        }
    }

    private fun setting(name: String): String =
        System.getenv(name)?.takeIf { it.isNotBlank() } ?: error("$name is not set — see the README for how to start the app.")
}
