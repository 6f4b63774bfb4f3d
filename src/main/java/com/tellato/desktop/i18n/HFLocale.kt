package com.tellato.desktop.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.prefs.Preferences

/**
 * Global app-locale store for Desktop. Users may OVERRIDE the app language
 * independently of the system locale.
 *
 * Persisted via java.util.prefs so it survives restarts; changing it triggers a
 * recomposition of every [t] call in the app.
 */
object HFLocale {
    enum class Language(val tag: String, val endonym: String) {
        SYSTEM("system", "System default"),
        EN("en", "English"),
        ES("es", "Español"),
        PT("pt", "Português"),
        FR("fr", "Français"),
        DE("de", "Deutsch"),
        IT("it", "Italiano"),
        ZH("zh", "中文");
    }

    private val prefs = Preferences.userRoot().node("com/tellato/desktop")
    private const val KEY = "appLanguageTag"

    var language: Language by mutableStateOf(Language.SYSTEM)
        private set

    private var loaded = false

    /** Load the persisted override; later calls do nothing. */
    fun load() {
        // Only the first call reads prefs; later calls keep the in-memory language.
        if (loaded) return
        val saved = prefs.get(KEY, null)
        // A missing or unknown saved tag falls back to SYSTEM.
        language = Language.entries.firstOrNull { it.tag == saved } ?: Language.SYSTEM
        loaded = true
    }

    /** Change the app language and recompose everything localized. */
    fun save(newLanguage: Language) {
        // State is set before persisting, so the UI switches even if the write fails. A flush
        // failure is swallowed, and the choice may then not survive a restart.
        language = newLanguage
        prefs.put(KEY, newLanguage.tag)
        runCatching { prefs.flush() }
    }

    /** Effective language tag: the override, else the system locale mapped to a supported code. */
    val tag: String
        get() = if (language == Language.SYSTEM) systemTag() else language.tag

    private fun systemTag(): String {
        val l = Locale.getDefault()
        // Any Chinese locale maps to the single "zh" bundle.
        if (l.language.equals("zh", ignoreCase = true)) return "zh"
        val base = l.language.lowercase()
        // Unsupported system languages map to "en". SYSTEM is excluded because "system" names no
        // bundle.
        return if (Language.entries.any { it.tag == base && it != Language.SYSTEM }) base else "en"
    }
}
