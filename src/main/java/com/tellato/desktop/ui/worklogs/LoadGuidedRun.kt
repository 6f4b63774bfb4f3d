/*
 * Finds or creates the guided run for a work log and reports it through Compose state: busy spans
 * the call, note holds error text, and runState receives the run. Cloud calls run on the IO
 * dispatcher.
 */
package com.tellato.desktop.ui.worklogs

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.GuidedRunCloud
import com.tellato.desktop.data.cloud.HFGuidedRun
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Open (or start) the guided run for this work log. */
internal suspend fun loadGuidedRun(
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    wl: HFWorkLog,
    runState: MutableState<HFGuidedRun?>,
) {
    busy.value = true; note.value = null
    val orgId = AuthManager.state.value.orgId
    // Without an organization nothing is fetched, and runState keeps its previous value.
    if (orgId.isNullOrBlank()) { busy.value = false; note.value = t("No shop."); return }
    val user = SharedStore.state.value.currentUser

    // First try to fetch an existing run
    val existing = withContext(Dispatchers.IO) {
        // A failed lookup becomes null, so it falls through to starting a new run.
        runCatching { GuidedRunCloud.openRunFor(orgId, wl.id) }
    }.getOrNull()
    if (existing != null) {
        busy.value = false
        runState.value = existing
        return
    }

    // No existing run — start one
    val (newRunId, errMsg) = withContext(Dispatchers.IO) {
        startGuidedRun(orgId, wl, user)
    }

    // After starting, fetch the new run
    val run = if (newRunId != null) {
        withContext(Dispatchers.IO) {
            // The new run is found by id in the full list; if the fetch fails, the result is null.
            val all = runCatching { GuidedRunCloud.fetch(orgId) }.getOrDefault(emptyList())
            all.firstOrNull { it.id == newRunId }
        }
    } else null

    busy.value = false
    note.value = errMsg
    runState.value = run
}
