/*
 * Opens a squawk's troubleshooting run for the signed-in shop. It reuses the latest existing run,
 * or starts a new tree when there is none.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState
import com.tellato.core.model.HFSquawk
import com.tellato.desktop.data.AuthManager
import com.tellato.desktop.data.cloud.HFGapPage
import com.tellato.desktop.data.cloud.HFTroubleshootRun
import com.tellato.desktop.i18n.t

/** Start or resume the troubleshooting tree for a squawk. */
internal suspend fun startTroubleshoot(
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    pagesRef: MutableState<List<HFGapPage>>,
    sq: HFSquawk,
    runRef: MutableState<HFTroubleshootRun?>
) {
    // The previous note and pages are cleared before any lookup starts.
    setBusy(busy, true); setNote(note, null); setPages(pagesRef, emptyList())
    val org = AuthManager.state.value.orgId
    if (org.isNullOrBlank()) { setBusy(busy, false); setNote(note, t("No shop.")); return }
    // The lookup runs on the IO dispatcher. A run it finds is set as-is, and no new tree is
    // started.
    val existing = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { latestTroubleshootRun(org, sq) }
    if (existing != null) { setBusy(busy, false); setRun(runRef, existing); return }
    // The message returned by startNewTree becomes the note, and busy is cleared only after that.
    val msg = startNewTree(sq, pagesRef, runRef)
    setNote(note, msg); setBusy(busy, false)
}
