package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rejects the release on the IO dispatcher, shows the resulting message and,
 * when no message came back, closes the reject dialog and reloads the list.
 */
class RejectAndReload(
    private val busy: MutableState<Boolean>,
    private val release: HFPartRelease,
    private val rejectReason: MutableState<String>,
    private val note: MutableState<String?>,
    private val rejecting: MutableState<HFPartRelease?>,
    private val orgId: String,
    private val releases: MutableState<List<HFPartRelease>>,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        busy.value = true
        // The reject call runs on the IO dispatcher, and busy stays true meanwhile.
        val message = withContext(Dispatchers.IO) {
            RejectMessage(release, rejectReason)()
        }
        busy.value = false
        note.value = message
        // On a message the dialog stays open and keeps the typed reason. Only null closes it and
        // reloads.
        if (message == null) {
            rejecting.value = null
            reload(orgId, releases, loading)
        }
    }
}
