@file:JvmName("HFLocaleKt")

package com.tellato.desktop.i18n

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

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
