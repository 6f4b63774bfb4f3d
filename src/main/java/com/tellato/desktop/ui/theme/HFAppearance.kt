package com.tellato.desktop.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences

/** User-selectable appearance; [Mode.SYSTEM] follows the OS light/dark setting. */
object HFAppearance {
    enum class Mode(val tag: String) { SYSTEM("system"), LIGHT("light"), DARK("dark") }

    private val prefs: Preferences = Preferences.userRoot().node("com/tellato/desktop")
    private const val KEY = "appAppearance"

    /**
     * Reads DARK until load() runs. Because this is Compose state, assigning it recomposes every
     * reader.
     */
    var mode: Mode by mutableStateOf(Mode.DARK)
        private set

    private var loaded = false

    /** One-time load of the persisted choice (safe to call repeatedly). */
    fun load() {
        if (loaded) return
        val tag = prefs.get(KEY, null)
        // A missing key or an unrecognized tag falls back to DARK, the same as the initial value.
        mode = Mode.entries.firstOrNull { it.tag == tag } ?: Mode.DARK
        loaded = true
    }

    fun save(newMode: Mode) {
        mode = newMode
        prefs.put(KEY, newMode.tag)
        // A failed flush is ignored. The in-memory mode has already changed, so only persistence
        // across restarts may be lost.
        runCatching { prefs.flush() }
    }

    /** True when the OS prefers a dark appearance. Queried once, off the user's OS. */
    val systemIsDark: Boolean by lazy {
        val os = System.getProperty("os.name", "").lowercase()
        // Any exception while running or parsing a command counts as dark.
        runCatching {
            when {
                // Windows: AppsUseLightTheme = 0 means Dark apps.
                os.contains("win") -> {
                    val out = exec(
                        "reg", "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                        "/v", "AppsUseLightTheme",
                    )
                    // If no hex value appears in the output (for example, the value is absent),
                    // the result is light (false), not the dark fallback.
                    val v = Regex("0x([0-9a-fA-F]+)").find(out)?.groupValues?.get(1)
                    v != null && v.toInt(16) == 0
                }
                // macOS: defaults AppleInterfaceStyle = "Dark" when dark, absent when light.
                os.contains("mac") -> exec(
                    "defaults", "read", "-g", "AppleInterfaceStyle",
                ).trim().equals("Dark", ignoreCase = true)
                // Linux / unknown: fall back to the app's native (dark) scheme.
                else -> true
            }
        }.getOrDefault(true)
    }

    private fun exec(vararg cmd: String): String {
        // Merging stderr into stdout lets one read drain everything. Reading to the end before
        // waitFor keeps the child from blocking on a full pipe.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        return out
    }
}
