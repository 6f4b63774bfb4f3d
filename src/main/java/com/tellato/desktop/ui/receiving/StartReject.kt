/*
 * A no-argument callback that marks one release as being rejected; RejectAndReload clears that
 * mark after a successful reject.
 */
package com.tellato.desktop.ui.receiving

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFPartRelease

class StartReject(
    private val release: HFPartRelease,
    private val rejecting: MutableState<HFPartRelease?>,
    private val rejectReason: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        rejecting.value = release
        // Clears any reason left from an earlier rejection so the dialog starts empty.
        rejectReason.value = ""
    }
}
