package com.tellato.desktop.data.cloud

import com.tellato.desktop.i18n.t
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.decodeAs
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Generates embeddings for a manual's sections.
 */
object ManualEmbeddingFiller {

    // Completes the progress when no section is left without an embedding, otherwise fails it.
    private suspend fun verifyFilled(manualId: String, progress: Progress) {
        val missing = ids(manualId, onlyMissing = true).size
        if (missing == 0) return progress.complete()
        // The still-missing count fills the %s placeholder, so the message reports how many
        // sections remain.
        progress.fail(t("AI search incomplete — %s sections still not searchable. It will retry next time Hangar Flow opens.", missing))
    }

    /**
     * Claims this manual for embedding work, or releases it when [release] is `true`, through
     * `hf_claim_manual_embedding`, and returns the boolean the server answers.
     */
    internal suspend fun claim(manualId: String, release: Boolean): Boolean =
        SupabaseClientProvider.client.postgrest
            .rpc(
                "hf_claim_manual_embedding",
                buildJsonObject {
                    // The keys must match the argument names of hf_claim_manual_embedding, because
                    // PostgREST binds RPC arguments by name; with p_release true the call releases
                    // the claim instead of taking it.
                    put("p_manual_id", manualId)
                    put("p_release", release)
                },
            )
            .decodeAs<Boolean>()
}
