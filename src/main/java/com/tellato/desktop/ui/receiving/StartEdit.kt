/*
 * A no-argument callback that opens editing for one release by recording it as the edit target and
 * setting the editing flag.
 */
package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease

class StartEdit(
    private val release: HFPartRelease,
    private val editTarget: MutableState<HFPartRelease?>,
    private val editing: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        editTarget.value = release
        editing.value = true
    }
}
