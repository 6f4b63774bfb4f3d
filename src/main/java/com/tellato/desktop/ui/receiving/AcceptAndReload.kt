package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Accepts the release on the IO dispatcher, shows the resulting message and
 * reloads the list when no message came back.
 */
class AcceptAndReload(
    private val busy: MutableState<Boolean>,
    private val release: HFPartRelease,
    private val actorId: String,
    private val actorName: String,
    private val note: MutableState<String?>,
    private val orgId: String,
    private val releases: MutableState<List<HFPartRelease>>,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        busy.value = true
        // The cloud call runs on the IO dispatcher, and busy stays true until it returns.
        val message = withContext(Dispatchers.IO) {
            AcceptMessage(release, actorId, actorName)()
        }
        busy.value = false
        note.value = message
        // A non-null message is shown and the list is left as it is. Null clears the note and
        // reloads.
        if (message == null) reload(orgId, releases, loading)
    }
}
