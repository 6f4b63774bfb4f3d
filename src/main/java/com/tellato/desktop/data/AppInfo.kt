package com.tellato.desktop.data

/**
 * VERSION is passed to HFPerfMonitor.start at launch.
 */
object AppInfo {
    // App version.
    const val VERSION = "1.9.0"
}
