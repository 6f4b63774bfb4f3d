package com.tellato.desktop.ui.controlcenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A process-wide coroutine scope, independent of the Compose UI.
 *
 * This scope is never cancelled; it lives until the application process ends.
 */
internal object ImportScope {
    /**
     * SupervisorJob stops one failing launch from cancelling this scope or its sibling launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
