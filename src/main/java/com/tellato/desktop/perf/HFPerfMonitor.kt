package com.tellato.desktop.perf

/**
 * Times named stretches of work (a snapshot pull, an import) and reports each on standard error
 * with the app version, so slow paths show up in the launch log.
 */
object HFPerfMonitor {
    @Volatile private var version = "?"

    fun start(version: String) {
        this.version = version
        System.err.println("HFPerfMonitor: Hangar Flow $version started")
    }

    suspend fun <T> trace(name: String, block: suspend () -> T): T {
        val started = System.nanoTime()
        try {
            return block()
        } finally {
            System.err.println("HFPerfMonitor: $name took ${(System.nanoTime() - started) / 1_000_000} ms (v$version)")
        }
    }
}
