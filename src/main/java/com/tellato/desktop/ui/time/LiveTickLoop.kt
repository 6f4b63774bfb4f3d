package com.tellato.desktop.ui.time

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Increments the live tick every 30 seconds. */
internal suspend fun liveTickLoop(liveTick: MutableState<Int>) {
    // Never returns on its own; the loop ends only when the calling coroutine is cancelled during
    // delay.
    while (true) {
        delay(30_000)
        liveTick.value = liveTick.value + 1
    }
}
