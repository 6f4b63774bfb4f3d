/*
 * Reads the label size from the state, then builds the sheet file from the labels.
 */
package com.tellato.desktop.ui.quickpic

import androidx.compose.runtime.MutableState
import java.io.File

internal fun buildSheetOnIo(labels: List<QpLabel>, size: MutableState<HFLabelSize>): File {
    return buildAndOpenLabelSheet(labels, readLabelSize(size))
}
