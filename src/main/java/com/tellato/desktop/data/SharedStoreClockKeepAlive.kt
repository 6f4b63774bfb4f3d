package com.tellato.desktop.data

import kotlinx.coroutines.launch

/** Gate keep-alive on active shift presence. */
internal fun SharedStore.startClockKeepAlive() {
    scope.launch {
        // Collects for the scope's lifetime; a null shift turns keep-alive off.
        _activeShift.collect { shift -> applyClockKeepAlive(hasActiveShift = shift != null) }
    }
}
