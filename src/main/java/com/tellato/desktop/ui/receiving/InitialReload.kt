/*
 * Binds the org and the two state holders so the first load of the release list runs as one
 * suspend call through reload.
 */
package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease

class InitialReload(
    private val orgId: String,
    private val releases: MutableState<List<HFPartRelease>>,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke() = reload(orgId, releases, loading)
}
