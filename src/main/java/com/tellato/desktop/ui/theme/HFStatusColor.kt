package com.tellato.desktop.ui.theme

import androidx.compose.ui.graphics.Color
import com.tellato.core.HFStatusTone
import com.tellato.core.model.HFWorkLogStatus

/**
 * Map an engine-side status [HFStatusTone] to a UI [Color].
 *
 * Colors come from the active palette only.
 */
fun HFColors.forTone(tone: HFStatusTone): Color = when (tone) {
    // No else branch, so every HFStatusTone needs a case here; adding a tone breaks compilation
    // until it gets a color.
    HFStatusTone.Info -> statusBlue
    HFStatusTone.Caution -> statusYellow
    HFStatusTone.Warning -> statusOrange
    HFStatusTone.Good -> statusGreen
    HFStatusTone.Review -> statusPurple
}

/**
 * Resolves a [HFWorkLogStatus] directly to a Compose [Color] through its [HFStatusTone].
 */
val HFWorkLogStatus.color: Color
    get() = HFColors.forTone(tone)
