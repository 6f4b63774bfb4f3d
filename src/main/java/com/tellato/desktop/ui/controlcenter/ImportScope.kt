package com.tellato.desktop.ui.controlcenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 与 Compose UI 无关的进程级协程作用域。
 *
 * 这个作用域不会被取消，只随应用进程结束而销毁。
 */
internal object ImportScope {
    /**
     * SupervisorJob stops one failing launch from cancelling this scope or its sibling launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
