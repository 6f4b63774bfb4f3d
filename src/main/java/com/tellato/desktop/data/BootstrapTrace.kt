package com.tellato.desktop.data

import com.tellato.desktop.perf.HFPerfMonitor
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a coroutine body; the pull starts only once it is launched.
 */
internal fun bootstrapTrace(orgId: String): suspend CoroutineScope.() -> Unit = {
    //  Initial snapshot pull runs under a named performance trace.
    HFPerfMonitor.trace("pull_snapshot", bootstrapPullSnapshot(orgId))
}
