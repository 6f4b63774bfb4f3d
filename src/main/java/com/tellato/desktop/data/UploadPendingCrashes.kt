package com.tellato.desktop.data

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import com.tellato.desktop.util.hfSafeMessage
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.Json
import java.io.File

// Uploads each pending crash file as a row in hf_perf_events. A file is
// removed once its row is inserted, or after 3 failed upload attempts.
internal suspend fun uploadPendingCrashes(files: List<File>, orgId: String, actorName: String) {
    // Each file is handled on its own, and a failed insert never stops the remaining files from
    // being tried.
    for (f in files) {
        val crash = runCatching {
            Json.decodeFromString<CrashReporter.PendingCrash>(f.readText())
        }.getOrNull()
        if (crash == null) { f.delete(); continue } // unparseable files can never upload
        // The action text is capped at 180 characters, and a blank context is stored as "?".
        val row = CrashReporter.CrashRow(
            orgId = orgId,
            appName = actorName,
            tabName = crash.context.ifBlank { "?" },
            action = "${crash.type}: ${crash.message}".take(180),
            osName = crash.osName,
            appVersion = crash.appVersion,
            occurredAt = crash.occurredAt,
            details = crash.trace
        )
        val result = runCatching {
            SupabaseClientProvider.client.postgrest.from("hf_perf_events").insert(listOf(row))
        }
        if (result.isSuccess) {
            // Row inserted — drop the file and its attempt counter.
            f.delete()
            // Removed as well so no stale attempt count is left behind.
            CrashReporter.attemptsFile(f).delete()
        } else {
            // Keep the file queued for the next tick, but count the attempt; a
            // file that fails 3 times is given up on so it can't loop forever.
            val attempts = CrashReporter.bumpAttempts(f)
            System.err.println("CrashReporter: could not upload ${f.name} (attempt $attempts/3): ${result.exceptionOrNull()?.hfSafeMessage() ?: "unknown error"}")
            // Using >= means a counter already past 3 still triggers the drop.
            if (attempts >= 3) {
                System.err.println("CrashReporter: giving up on ${f.name} after 3 attempts; dropping it.")
                f.delete()
                CrashReporter.attemptsFile(f).delete()
            }
        }
    }
}
