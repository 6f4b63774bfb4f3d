package com.tellato.desktop.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Writes each uncaught exception as a pending file under ~/.tellato/crashes; after the next sign-in
 * the files are uploaded as hf_perf_events rows (see uploadPendingCrashes).
 */
object CrashReporter {
    @Serializable
    data class PendingCrash(
        val type: String,
        val message: String,
        val context: String,
        val osName: String,
        val appVersion: String,
        val occurredAt: String,
        val trace: String,
    )

    /** One hf_perf_events row. */
    @Serializable
    data class CrashRow(
        @SerialName("org_id") val orgId: String,
        @SerialName("app_name") val appName: String,
        @SerialName("tab_name") val tabName: String,
        val action: String,
        @SerialName("os_name") val osName: String,
        @SerialName("app_version") val appVersion: String,
        @SerialName("occurred_at") val occurredAt: String,
        val details: String,
    )

    private val dir = File(System.getProperty("user.home"), ".tellato/crashes")

    /** Never throws: a crash that can't be written is only printed. */
    fun report(e: Throwable, context: String) {
        runCatching {
            val crash = PendingCrash(
                type = e.javaClass.name,
                message = e.message.orEmpty(),
                context = context,
                osName = System.getProperty("os.name") + " " + System.getProperty("os.version"),
                appVersion = AppInfo.VERSION,
                occurredAt = Instant.now().toString(),
                trace = e.stackTraceToString(),
            )
            dir.mkdirs()
            File(dir, "crash-${System.currentTimeMillis()}-${UUID.randomUUID()}.json")
                .writeText(Json.encodeToString(crash))
        }.onFailure { System.err.println("CrashReporter: could not write the crash report: $it") }
    }

    /** Pending crash files, oldest name first. */
    fun pendingFiles(): List<File> =
        dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedWith(UploadPendingNameComparator())

    fun attemptsFile(f: File): File = File(f.parentFile, f.name + ".attempts")

    /** Counts one more failed upload of [f] and returns the count so far. */
    fun bumpAttempts(f: File): Int {
        val counter = attemptsFile(f)
        val attempts = (counter.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull() ?: 0) + 1
        counter.writeText(attempts.toString())
        return attempts
    }
}
