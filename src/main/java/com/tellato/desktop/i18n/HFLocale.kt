package com.tellato.desktop.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.prefs.Preferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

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
        val locale = Locale.getDefault()
        // Any Chinese locale maps to the single "zh" bundle.
        if (locale.language.equals("zh", ignoreCase = true)) return "zh"
        val base = locale.language.lowercase()
        // Unsupported system languages map to "en". SYSTEM is excluded because "system" names no
        // bundle.
        return if (Language.entries.any { it.tag == base && it != Language.SYSTEM }) base else "en"
    }
}

// Lazy-loaded per-locale string tables from the /i18n/<tag>.json resources. The key
// itself is the English text and is returned when a locale lacks a key.
private val json = Json { ignoreUnknownKeys = true }
private val tables = HashMap<String, Map<String, String>>() // tag → (key → string)

private fun table(tag: String): Map<String, String> {
    if (tag == "en") return emptyMap() // en strings ARE the keys; no file needed
    // Failures are cached too: a missing or malformed file is stored as an empty map, read at most
    // once, and every key then falls back to English.
    return tables.getOrPut(tag) {
        runCatching {
            HFLocale::class.java.getResourceAsStream("/i18n/$tag.json")
                ?.bufferedReader()?.use { it.readText() }?.let { json.decodeFromString<Map<String, String>>(it) }
                ?: emptyMap()
        }.getOrDefault(emptyMap())
    }
}

/**
 * Localize [key] for the current [HFLocale] language, falling back to
 * English (the key). Call from composition so that a change to
 * `HFLocale.language` (a Compose state read) recomposes the caller.
 */
fun t(key: String, vararg args: Any): String {
    // Reading HFLocale.tag reads the Compose state, which is what subscribes the caller.
    val tmpl = table(HFLocale.tag)[key] ?: key
    // If the translated template fails with these args, the English key is tried. If that also
    // fails, the key is returned unformatted.
    return if (args.isEmpty()) tmpl else runCatching { String.format(tmpl, *args) }.getOrElse {
        runCatching { String.format(key, *args) }.getOrDefault(key)
    }
}
