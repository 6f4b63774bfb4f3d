package com.tellato.desktop.ui.maintenance

import androidx.compose.runtime.MutableState

/**
 * Bumps `refsNonce` so everything keyed on it is computed again.
 */
internal fun incrementRefsNonce(refsNonce: MutableState<Int>): () -> Unit = {
    refsNonce.value++
}
