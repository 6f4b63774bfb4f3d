package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.data.cloud.SupabaseClientProvider
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.Serializable

/**
 * Serializable row holding only an id; private, so usable just within this file.
 */
@Serializable private data class PlaneIdRow(val id: String)

/** The cloud id of the org's plane with [tail], for a plane not (yet) in the local list; null when there is none. */
internal suspend fun resolvePlaneId(orgId: String, tail: String): String? =
    SupabaseClientProvider.client.from("hf_aircraft").select(Columns.list("id")) {
        filter { eq("org_id", orgId); eq("tail_number", tail) }
        limit(1)
    }.decodeList<PlaneIdRow>().firstOrNull()?.id
