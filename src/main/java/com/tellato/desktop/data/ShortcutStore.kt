/*
 * Keeps one keyboard binding per action in user preferences and publishes the current map as a
 * StateFlow. load reads each action's stored code and label and falls back to the enum defaults.
 * rebind writes both preferences and then replaces that action's entry. resetDefaults removes the
 * stored keys and reloads. Key lookups use the in-memory map, not preferences.
 */
package com.tellato.desktop.data

import androidx.compose.ui.input.key.Key
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Preference-backed keyboard shortcut bindings, one key per action.
 */
object ShortcutStore {

    /**
     * The id prefixes both preference keys, for example "workLogs.code" and "workLogs.label".
     */
    enum class Action(val id: String, val label: String, val defaultKey: Key, val defaultLabel: String) {
        PLANES("planes", "Go to Planes", Key.One, "1"),
        WORK_LOGS("workLogs", "Go to Work Logs", Key.Two, "2"),
        SCHEDULE("schedule", "Go to Schedule", Key.Three, "3"),
        FILES("files", "Go to Files", Key.Four, "4"),
        EQUIPMENT("equipment", "Go to Equipment", Key.Five, "5"),
        CONTROL_CENTER("controlCenter", "Go to Control Center", Key.Six, "6"),
        SETTINGS("settings", "Go to Settings", Key.Seven, "7"),
        NEW_WORK_LOG("newWorkLog", "New Work Log", Key.N, "N")
    }

    data class Binding(val keyCode: Long, val label: String)

    private val prefs: Preferences = Preferences.userRoot().node("com/tellato/desktop/shortcuts")

    /**
     * load runs during object initialisation and reads prefs, so prefs must stay declared above
     * this line.
     */
    private val _bindings = MutableStateFlow(load())
    val bindings: StateFlow<Map<Action, Binding>> = _bindings

    private fun load(): Map<Action, Binding> =
        Action.entries.associateWith { action ->
            Binding(
                keyCode = prefs.getLong("${action.id}.code", action.defaultKey.keyCode),
                label = prefs.get("${action.id}.label", action.defaultLabel)
            )
        }

    /**
     * Other actions on the same key are left alone; if two actions share a key, actionForKey
     * returns the first in Action order.
     */
    fun rebind(action: Action, key: Key, label: String) {
        prefs.putLong("${action.id}.code", key.keyCode)
        prefs.put("${action.id}.label", label)
        // Building a new map, instead of changing the old one, lets the StateFlow see a different
        // value and notify collectors.
        _bindings.value = _bindings.value + (action to Binding(key.keyCode, label))
    }

    fun resetDefaults() {
        Action.entries.forEach {
            prefs.remove("${it.id}.code")
            prefs.remove("${it.id}.label")
        }
        // With the keys removed, load returns every action's default binding.
        _bindings.value = load()
    }

    /** The action bound to a pressed key, or null. */
    fun actionForKey(key: Key): Action? =
        _bindings.value.entries.firstOrNull { it.value.keyCode == key.keyCode }?.key

    /** A short printable label for [key], or null if it has none. */
    fun keyToLabel(key: Key): String? = when (key) {
        Key.A -> "A"; Key.B -> "B"; Key.C -> "C"; Key.D -> "D"; Key.E -> "E"; Key.F -> "F"
        Key.G -> "G"; Key.H -> "H"; Key.I -> "I"; Key.J -> "J"; Key.K -> "K"; Key.L -> "L"
        Key.M -> "M"; Key.N -> "N"; Key.O -> "O"; Key.P -> "P"; Key.Q -> "Q"; Key.R -> "R"
        Key.S -> "S"; Key.T -> "T"; Key.U -> "U"; Key.V -> "V"; Key.W -> "W"; Key.X -> "X"
        Key.Y -> "Y"; Key.Z -> "Z"
        Key.One -> "1"; Key.Two -> "2"; Key.Three -> "3"; Key.Four -> "4"; Key.Five -> "5"
        Key.Six -> "6"; Key.Seven -> "7"; Key.Eight -> "8"; Key.Nine -> "9"; Key.Zero -> "0"
        else -> null
    }
}
