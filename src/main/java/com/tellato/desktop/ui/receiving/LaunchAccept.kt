/*
 * Turns an accept into a plain no-argument callback, such as a button handler, that runs
 * AcceptAndReload in a new coroutine of the given scope.
 */
package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchAccept(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val release: HFPartRelease,
    private val actorId: String,
    private val actorName: String,
    private val note: MutableState<String?>,
    private val orgId: String,
    private val releases: MutableState<List<HFPartRelease>>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    /**
     * Returns at once without waiting. Each call starts its own coroutine and nothing here checks
     * busy. Cancelling scope also cancels an accept that is still running.
     */
    override operator fun invoke() {
        scope.launch {
            AcceptAndReload(
                busy,
                release,
                actorId,
                actorName,
                note,
                orgId,
                releases,
                loading
            )()
        }
    }
}
