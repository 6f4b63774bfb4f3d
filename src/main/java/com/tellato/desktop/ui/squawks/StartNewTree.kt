package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.HFGapPage
import com.tellato.desktop.data.cloud.HFTroubleshootRun
import com.tellato.desktop.data.cloud.TroubleshootCloud
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts a troubleshoot run of the squawk from the plane's manuals and shows it; the pages the
 * manuals lack go to [pagesRef]. Null, or the reason no run was started.
 */
internal suspend fun startNewTree(sq: HFSquawk, pagesRef: MutableState<List<HFGapPage>>, runRef: MutableState<HFTroubleshootRun?>): String? {
    val org = AuthManager.state.value.orgId ?: return t("No shop.")
    val symptom = listOf(sq.title, sq.notes).filter { it.isNotBlank() }.joinToString(". ")
    val started = withContext(Dispatchers.IO) {
        TroubleshootCloud.start(org, sq.planeId, sq.id, symptom, SharedStore.state.value.currentUser?.displayName)
    }
    setPages(pagesRef, started.pages)
    val run = started.runId?.let { id -> withContext(Dispatchers.IO) { runCatching { TroubleshootCloud.fetchOne(org, id) }.getOrNull() } }
    setRun(runRef, run)
    return started.message ?: if (run == null) t("That didn't save. Try again.") else null
}
