/*
 * Starts the desktop app by registering crash reporting for uncaught exceptions, starting
 * performance monitoring with the app version, then opening the Compose application.
 */
package com.tellato.desktop

import androidx.compose.ui.window.application

import com.tellato.desktop.data.AppInfo
import com.tellato.desktop.data.CrashReporter
import com.tellato.desktop.perf.HFPerfMonitor

fun main() {
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        CrashReporter.report(e, "uncaught on ${t.name}")
        e.printStackTrace()
    }
    HFPerfMonitor.start(AppInfo.VERSION)
    application {
        Main()
    }
}
