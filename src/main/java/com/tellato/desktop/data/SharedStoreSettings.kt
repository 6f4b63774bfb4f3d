package com.tellato.desktop.data

import com.tellato.desktop.i18n.t
import io.github.jan.supabase.postgrest.query.PostgrestUpdate

// The Settings tab's write of the shop's own fields (export name, sales tax).

/** Sets columns of the shop's organizations row, then pulls; null, or the message to show. */
internal suspend fun SharedStore.saveOrganization(change: PostgrestUpdate.() -> Unit): String? {
    val org = bootstrappedOrgId ?: return t("No shop is open.")
    return try {
        if (!cloud.updateOrganization(org, change)) return t("That wasn't saved — only an admin can change the shop's details.")
        refresh()
        null
    } catch (e: Throwable) {
        humanize(e, t("TellaTo couldn't save that change."))
    }
}
