package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease
import com.tellato.desktop.data.cloud.PartReleaseCloud

/** Reads the org's releases again; a failed read keeps the list that is shown. */
suspend fun reload(orgId: String, releases: MutableState<List<HFPartRelease>>, loading: MutableState<Boolean>) {
    loading.value = true
    runCatching { PartReleaseCloud.fetch(orgId) }.onSuccess { releases.value = it }
    loading.value = false
}
