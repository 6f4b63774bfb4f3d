package com.tellato.desktop.ui.worklogs

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFWorkLog
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.cloud.HFGuidedRun
import com.tellato.desktop.i18n.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Abandon the given run, start a new one for the work log and load it into
 *  guidedRun. Returns an error message for the caller to surface, or null on
 *  success. On failure guidedRun is cleared and the message is kept in guidedNote. */
internal suspend fun startWorkLogGuidedRun(
    run: HFGuidedRun,
    wl: HFWorkLog,
    guidedRun: MutableState<HFGuidedRun?>,
    guidedNote: MutableState<String?>,
): String? {
    val orgId = AuthManager.state.value.orgId
    // Checked before any network call; a blank org id returns here without touching either state.
    if (orgId.isNullOrBlank()) return t("No shop.")
    val me = SharedStore.state.value.currentUser
    // Abandon must succeed first; on error the old run stays and guidedRun is left unchanged.
    withContext(Dispatchers.IO) { abandonGuidedRunError(run) }?.let { return it }
    val (newRunId, startErr) = withContext(Dispatchers.IO) {
        startGuidedRun(orgId, wl, me)
    }
    // Reload the new run; never fail silently: an error surfaces.
    val fresh = if (newRunId != null) withContext(Dispatchers.IO) {
        fetchGuidedRunById(orgId, newRunId)
    } else null
    if (fresh != null) {
        guidedRun.value = fresh
        return null
    }
    // Reached when no run id came back or the reload found nothing; startErr may still be null
    // here.
    guidedRun.value = null
    val msg = startErr ?: t("The walkthrough didn't save. Try again.")
    guidedNote.value = msg
    return msg
}
